package com.rsa.crypto;

/** An asymmetric public key. */
public interface PublicKey extends Key {
  /**
   * Unlike PrivateKey.isValid, this takes a random for the checks that need one.
   */
  boolean isValid(SecureRandom random);
}
