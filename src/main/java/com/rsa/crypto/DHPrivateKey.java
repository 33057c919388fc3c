package com.rsa.crypto;

/** Diffie-Hellman private key; its parameters may be a DHParams. */
public interface DHPrivateKey extends PrivateKey {
  BigNum getX();

  /**
   * Cast to DHParams only after an instanceof check, since a plain PQGParams may come back.
   */
  PQGParams getParams();
}
