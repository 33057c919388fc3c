package com.rsa.crypto;

/** Diffie-Hellman public key. */
public interface DHPublicKey extends PublicKey {
  BigNum getY();

  /**
   * May be a DHParams; the two sides must share p and g for an agreement.
   */
  PQGParams getParams();
}
