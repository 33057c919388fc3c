// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a token key that can be removed from the token.
package com.rsa.crypto.ncm.key;

/** A key held on a token. */
public interface j extends TokenKey, DeviceKey {
}
