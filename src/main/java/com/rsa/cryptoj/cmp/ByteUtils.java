package com.rsa.cryptoj.cmp;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;

import java.math.BigInteger;

/** Conversions between numbers, characters and big-endian bytes. */
public final class ByteUtils {
  private ByteUtils() {
  }

  /** The unsigned big-endian magnitude of a non-negative value, without a sign byte. */
  public static byte[] toBytes(BigInteger value) {
    return BigIntegers.asUnsignedByteArray(value);
  }

  public static byte[] toByteArray(BigInteger value) {
    return toBytes(value);
  }

  /** A DER INTEGER value without its sign byte. */
  public static byte[] toMagnitude(BigInteger value) {
    return toBytes(value);
  }

  /**
   * Always eight bytes with leading zeros kept, unlike the minimal encoding of
   * toBytes(BigInteger).
   */
  public static byte[] toBytes(long value) {
    return Pack.longToBigEndian(value);
  }

  public static void writeLong(long value, byte[] out, int off) {
    Pack.longToBigEndian(value, out, off);
  }

  public static long toLong(byte[] in, int off, int len) {
    long v = 0;
    for (int i = 0; i < len; i++) {
      // Big-endian: {0x01, 0x02} gives 258. With more than eight bytes, the leading ones are
      // shifted out.
      v = (v << 8) | (in[off + i] & 0xff);
    }
    return v;
  }

  public static int bytesToInt(byte[] in, int off, int len) {
    // Only the low 32 bits are kept, so a fifth leading byte is lost.
    return (int) toLong(in, off, len);
  }

  /** The big-endian value of the whole array (at most 4 bytes). */
  public static int toInt(byte[] in) {
    return bytesToInt(in, 0, in.length);
  }

  /** The minimal big-endian bytes of a non-negative int (at least one byte). */
  public static byte[] intToBytes(int value) {
    // 255 gives {0xFF} with no sign byte, and 256 gives {0x01, 0x00}.
    return toBytes(BigInteger.valueOf(value));
  }

  /** Each byte becomes one character (ISO 8859-1), as PBE passwords are encoded. */
  public static char[] bytesToChars(byte[] in) {
    char[] c = new char[in.length];
    for (int i = 0; i < in.length; i++) {
      c[i] = (char) (in[i] & 0xff);
    }
    return c;
  }

  /** Each character keeps its low byte. */
  public static byte[] charsToBytes(char[] in) {
    byte[] b = new byte[in.length];
    for (int i = 0; i < in.length; i++) {
      // A character above 0xFF loses its high byte, so this reverses bytesToChars only for ISO
      // 8859-1 text.
      b[i] = (byte) in[i];
    }
    return b;
  }
}
