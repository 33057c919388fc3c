// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a key that can be removed from its device.
package com.rsa.crypto.ncm.key;

/** A key held by a device. */
public interface DeviceKey {
  void deleteKeyFromDevice();
}
