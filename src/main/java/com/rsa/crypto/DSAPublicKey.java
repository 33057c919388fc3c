package com.rsa.crypto;

/** DSA public key. */
public interface DSAPublicKey extends PublicKey {
  /**
   * y = g^x mod p for the matching private x.
   */
  BigNum getY();

  PQGParams getParams();
}
