package com.rsa.crypto;

/** A message digest engine. */
public interface MessageDigest extends Cloneable {
  void update(byte[] in, int off, int len);

  /** Writes the digest to out at off, resets, and returns its length. */
  int digest(byte[] out, int off);

  /**
   * The number of bytes digest writes, for example 32 for SHA-256.
   */
  int getDigestSize();

  void reset();

  Object clone();
}
