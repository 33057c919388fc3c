package com.rsa.crypto;

/** DSA private key. */
public interface DSAPrivateKey extends PrivateKey {
  /**
   * The secret exponent, with 0 < x < q.
   */
  BigNum getX();

  PQGParams getParams();
}
