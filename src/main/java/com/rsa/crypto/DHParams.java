package com.rsa.crypto;

/** Diffie-Hellman (PKCS#3 or X9.42) parameters; q, j and seed may be null. */
public interface DHParams extends PQGParams {
  BigNum getJ();

  byte[] getSeed();

  int getCounter();

  /**
   * The private value length in bits, or 0 when none was set.
   */
  int getMaxExponentLen();
}
