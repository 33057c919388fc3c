// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a key that carries its token identifiers.
package com.rsa.crypto.ncm.key;

/** A key on a token. */
public interface TokenKey {
  byte[] getManufacturerID();

  byte[] getKeyID();
}
