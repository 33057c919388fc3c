// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: a module holding a token session.
package com.rsa.crypto.ncm;

/** A module with a token session. */
public interface b {
  /** Closes the session. */
  void g();
}
