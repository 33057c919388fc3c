package com.rsa.crypto;

/** Elliptic-curve private key. */
public interface ECPrivateKey extends PrivateKey {
  /**
   * The scalar d, 1 <= d < n; the public point is d times the base point.
   */
  BigNum getD();

  ECParams getParams();
}
