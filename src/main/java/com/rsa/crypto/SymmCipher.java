package com.rsa.crypto;

/** A symmetric cipher engine. */
public interface SymmCipher extends Cipher {
  /** Restarts with new parameters (e.g. a new IV) and the same key. */
  void reInit(AlgorithmParams params);

  /**
   * When this is true and no IV is given, the module's engines make one for encryption.
   */
  boolean isIVRequired();

  /** Feedback size of the mode in bytes. */
  int getFeedbackSize();
}
