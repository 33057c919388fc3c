package com.rsa.crypto;

/** Generates key pairs from an AlgInputParams (RSA) or domain parameters. */
public interface KeyPairGenerator extends Cloneable {
  /**
   * random may be null, in which case the module's shared generator is used.
   */
  void initialize(AlgorithmParams params, SecureRandom random)
      throws InvalidAlgorithmParameterException;

  KeyPair generate();

  void clearSensitiveData();

  Object clone();
}
