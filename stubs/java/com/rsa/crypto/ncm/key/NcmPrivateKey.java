// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a private key held by the device.
package com.rsa.crypto.ncm.key;

/** A private key held by the device. */
public interface NcmPrivateKey extends DeviceKey {
}
