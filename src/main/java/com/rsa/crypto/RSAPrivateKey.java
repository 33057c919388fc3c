package com.rsa.crypto;

/** RSA private key; the CRT components are null unless hasCRTInfo(). */
public interface RSAPrivateKey extends PrivateKey {
  boolean hasCRTInfo();

  BigNum getN();

  BigNum getE();

  BigNum getD();

  BigNum getP();

  BigNum getQ();

  /**
   * dP = d mod (p-1), the CRT exponent for p; getExpQ is the same for q.
   */
  BigNum getExpP();

  BigNum getExpQ();

  /**
   * qInv = q^-1 mod p.
   */
  BigNum getCoeff();

  /** X9.31 key that also keeps the auxiliary primes used to make p and q. */
  interface Ext extends RSAPrivateKey {
    BigNum[] getAuxPrimeInfo();
  }
}
