/*
 * Signature engine used in the usual order. One of the initSign or initVerify overloads takes a
 * key and, optionally, parameters or a random source; then update feeds the message, then sign or
 * verify finishes. Every exception declared here derives from CryptoException, a RuntimeException,
 * so callers are not forced to catch them.
 */
package com.rsa.crypto;

/** A signature engine. */
public interface Signature extends Cloneable {
  void initVerify(PublicKey key) throws InvalidKeyException;

  void initVerify(PublicKey key, AlgorithmParams params)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  void initSign(PrivateKey key) throws InvalidKeyException;

  void initSign(PrivateKey key, AlgorithmParams params)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException;

  void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  void reInit(AlgorithmParams params);

  void update(byte[] in) throws SignatureException;

  void update(byte[] in, int off, int len) throws SignatureException;

  byte[] sign() throws SignatureException;

  int sign(byte[] out, int off) throws SignatureException;

  boolean verify(byte[] sig) throws SignatureException;

  boolean verify(byte[] sig, int off, int len) throws SignatureException;

  String getAlg();

  CryptoModule getCryptoModule();

  int getSignatureSize();

  void clearSensitiveData();

  Object clone();
}
