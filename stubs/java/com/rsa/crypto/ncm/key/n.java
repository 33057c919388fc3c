// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a key pair generator taking PKCS#11 attributes.
package com.rsa.crypto.ncm.key;

/** Sets a PKCS#11 attribute of the keys to generate. */
public interface n {
  void a(int attributeId, Object value);
}
