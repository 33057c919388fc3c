/*
 * Used in order: init with the local private key, doPhase with the peer's public key, then
 * getSecret.
 */
package com.rsa.crypto;

/** A key agreement engine. */
public interface KeyAgreement extends Cloneable {
  void init(PrivateKey key) throws InvalidKeyException;

  void doPhase(PublicKey key, boolean lastPhase) throws InvalidKeyException;

  byte[] getSecret();

  String getAlg();

  void clearSensitiveData();

  Object clone();
}
