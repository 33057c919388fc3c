package com.rsa.crypto;

/** A random bit generator of the module. */
public interface SecureRandom {
  void nextBytes(byte[] out);

  /**
   * Fills len bytes of out from off; nextBytes(out) fills all of out.
   */
  void nextBytes(byte[] out, int off, int len);

  void setSeed(byte[] seed);

  /** Reseeds from the module's entropy source. */
  void autoseed();

  void selfTest();

  /** A fresh, independently seeded generator of the same algorithm. */
  SecureRandom newInstance();

  void setAlgorithmParams(AlgInputParams params) throws InvalidAlgorithmParameterException;

  void setOperationalParameters(AlgInputParams params) throws InvalidAlgorithmParameterException;

  void clearSensitiveData();
}
