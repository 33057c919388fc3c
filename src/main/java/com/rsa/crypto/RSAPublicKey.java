package com.rsa.crypto;

/** RSA public key. */
public interface RSAPublicKey extends PublicKey {
  BigNum getN();
  /**
   * The public exponent, commonly 65537.
   */
  BigNum getE();
}
