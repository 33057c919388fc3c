package com.rsa.jsafe.crypto;

/** Toolkit-wide state kept for the algorithm compliance test framework. */
public final class CryptoJ {
  /** Components of the last RSA key generated, in the order RsaKeyComponents gives them. */
  private static byte[][] x931TestResult;

  private CryptoJ() {
  }

  /** Called after each RSA key generation with the new key's X9.31 components. */
  public static synchronized void setX931TestResult(byte[][] components) {
    // Keeps the caller's array, not a copy; synchronized so other threads see the whole result.
    x931TestResult = components;
  }
}
