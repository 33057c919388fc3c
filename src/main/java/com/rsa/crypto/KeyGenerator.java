/*
 * Configured once through initialize, then generate yields a secret key of the requested bit
 * length.
 */
package com.rsa.crypto;

/** Generates secret keys. */
public interface KeyGenerator {
  void initialize(AlgInputParams params) throws InvalidAlgorithmParameterException;

  SecretKey generate(int keyBits, SecureRandom random);

  void clearSensitiveData();
}
