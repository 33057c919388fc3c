package com.rsa.crypto;

/** A curve point; coordinates are unsigned big-endian. */
public interface ECPoint {
  /**
   * For P256 the uncompressed encoding is 65 bytes: 0x04 followed by 32 bytes per coordinate.
   */
  byte[] getX();

  byte[] getY();

  /** Uncompressed encoding 04 || X || Y. */
  byte[] getEncoded();
}
