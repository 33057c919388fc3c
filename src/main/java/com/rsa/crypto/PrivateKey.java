package com.rsa.crypto;

/** An asymmetric private key. */
public interface PrivateKey extends Key {
  /**
   * Takes no random, unlike PublicKey.isValid.
   */
  boolean isValid();
}
