// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: finds a token's keys by their unique ID.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.Key;

/** Key lookup by ID; each throws CryptoException when no such key is on the token. */
public interface e {
  /** A secret key. */
  Key a(byte[] id);

  /** An RSA public key. */
  Key b(byte[] id);

  /** An RSA private key. */
  Key c(byte[] id);

  /** An EC public key. */
  Key d(byte[] id);

  /** An EC private key. */
  Key e(byte[] id);

  /** Another (DSA) public key. */
  Key f(byte[] id);

  /** Another (DSA) private key. */
  Key g(byte[] id);
}
