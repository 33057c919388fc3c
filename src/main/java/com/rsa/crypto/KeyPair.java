package com.rsa.crypto;

/** A public key and its private key. */
public interface KeyPair {
  /**
   * KeyBuilder.newKeyPair also makes these from two existing keys.
   */
  PublicKey getPublic();

  PrivateKey getPrivate();
}
