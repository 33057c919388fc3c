package com.rsa.crypto;

/** Supplies seed material to the module's generators. */
public interface EntropySource {
  /**
   * Returns numBytes of seed material; SecureRandom.autoseed draws on this source.
   */
  byte[] getEntropy(int numBytes);
}
