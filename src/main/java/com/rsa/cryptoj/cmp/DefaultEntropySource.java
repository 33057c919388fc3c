package com.rsa.cryptoj.cmp;

import com.rsa.crypto.EntropySource;

import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Fallback entropy when no provider generator can be had: the timing jitter of short busy loops,
 * 256 samples condensed with SHA-256 into each 32 output bytes.
 */
final class DefaultEntropySource implements EntropySource {
  private static final int SAMPLES_PER_BLOCK = 256;
  private final SHA256Digest digest = new SHA256Digest();
  private long counter;

  /**
   * Synchronized because the digest and counter are shared between calls.
   */
  @Override
  public synchronized byte[] getEntropy(int numBytes) {
    byte[] out = new byte[numBytes];
    byte[] block = new byte[digest.getDigestSize()];
    // One digest per 32 bytes. For numBytes 40 there are two blocks, and the second contributes 8
    // bytes. For 0 the result is an empty array.
    for (int off = 0; off < numBytes; off += block.length) {
      // The counter makes each block's input differ even if the jitter samples repeat. doFinal
      // resets the digest for the next block.
      updateLong(++counter);
      for (int i = 0; i < SAMPLES_PER_BLOCK; i++) {
        updateLong(jitter());
      }
      digest.doFinal(block, 0);
      System.arraycopy(block, 0, out, off, Math.min(block.length, numBytes - off));
    }
    // Only the scratch block is wiped; out goes to the caller.
    Arrays.fill(block, (byte) 0);
    return out;
  }

  /** Times a loop whose length depends on the clock, so the result varies with scheduling and caches. */
  private static long jitter() {
    long start = System.nanoTime();
    long x = start;
    // The low 4 bits of the start time give 16 to 31 iterations.
    for (int i = 0, n = 16 + (int) (start & 15); i < n; i++) {
      x = x * 6364136223846793005L + 1442695040888963407L;
    }
    // Elapsed time sits in the low bits and loop state in the high bits.
    return (System.nanoTime() - start) ^ (x << 32);
  }

  private void updateLong(long v) {
    for (int i = 0; i < 8; i++) {
      digest.update((byte) (v >>> (8 * i)));
    }
  }
}
