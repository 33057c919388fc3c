// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a key object of the token, with its CKA_ID and CKA_LABEL.
package com.rsa.crypto.ncm.key;

/** A key object; store() writes it to the token. */
public interface NativeKey extends j, NcmPrivateKey {
  void setKeyID(byte[] id);

  void setKeyLabel(String label);

  String getKeyLabel();

  void store();
}
