package com.rsa.crypto;

/** A message authentication code engine. */
public interface MAC extends Cloneable {
  /**
   * Must precede update; computeMac resets, so the next message can follow under the same key.
   */
  void init(SecretKey key, AlgorithmParams params)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  void update(byte[] in, int off, int len);

  /** Writes the MAC to out at off, resets, and returns its length. */
  int computeMac(byte[] out, int off);

  int getMacSize();

  void reset();

  void clearSensitiveData();

  Object clone();
}
