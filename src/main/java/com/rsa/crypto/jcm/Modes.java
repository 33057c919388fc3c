package com.rsa.crypto.jcm;

import com.rsa.crypto.InvalidAlgorithmParameterException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Pack;

import java.math.BigInteger;
import java.util.Arrays;

/** The modes bcprov lacks: XTS (IEEE 1619) and BPS format-preserving encryption; both work on the whole input. */
final class Modes {
  private Modes() {
  }

  /**
   * XTS: "iv" = 16-byte tweak || data unit size in bytes (4, big-endian; 0 for one unit), key = K1 || K2.
   * BPS: "iv" = 8-byte tweak || radix (4, big-endian, 2 to 256); each input byte is one symbol below the radix.
   */
  static Ciphers.Proc start(Ciphers.Engine e, String cipher, String mode, byte[] k, byte[] iv) {
    // The iv is read as the tweak followed by a 4-byte big-endian integer, so XTS needs 20 bytes
    // and BPS 12.
    boolean xts = mode.equals("XTS");
    int tweakLen = xts ? 16 : 8;
    if (iv == null || iv.length != tweakLen + 4) {
      throw new InvalidAlgorithmParameterException(mode + " needs a " + tweakLen + "-byte tweak and a 4-byte size");
    }
    e.effective.set("iv", iv.clone());
    byte[] tweak = Arrays.copyOf(iv, tweakLen);
    int size = Pack.bigEndianToInt(iv, tweakLen);
    boolean enc = e.enc;
    if (xts) {
      BlockCipher k1 = SymmCiphers.engine(cipher);
      BlockCipher k2 = SymmCiphers.engine(cipher);
      // K1 handles the data blocks in the requested direction. K2 only ever encrypts, to turn the
      // unit number into the first tweak.
      k1.init(enc, new KeyParameter(k, 0, k.length / 2));
      k2.init(true, new KeyParameter(k, k.length / 2, k.length / 2));
      // Both modes return exactly as many bytes as they are given.
      return new Ciphers.Whole((in, aad) -> xts(k1, k2, enc, tweak, size, in), n -> n, false);
    }
    if (size < 2 || size > 256) {
      throw new InvalidAlgorithmParameterException("BPS radix must be 2 to 256");
    }
    BlockCipher c = SymmCiphers.engine(cipher);
    // Always in encryption mode: BPS uses the block cipher only as its round function, in both
    // directions.
    c.init(true, new KeyParameter(k));
    return new Ciphers.Whole((in, aad) -> bps(c, enc, tweak, size, in), n -> n, false);
  }

  private static byte[] xts(BlockCipher k1, BlockCipher k2, boolean enc, byte[] tweak, int unit, byte[] in) {
    byte[] out = new byte[in.length];
    byte[] i = tweak.clone();
    // A size of 0 or less makes the whole input one unit. The max and the off == 0 test send empty
    // input through the length check, where it fails.
    int u = unit <= 0 ? Math.max(in.length, 1) : unit;
    for (int off = 0; off < in.length || off == 0; off += u) {
      int len = Math.min(u, in.length - off);
      // Every unit, the last one included, needs a full block. For example, 1040 bytes in 512-byte
      // units give 512, 512 and 16, while 1030 bytes fail on a last unit of 6.
      if (len < 16) {
        throw new DataLengthException("An XTS data unit needs at least 16 bytes");
      }
      xtsUnit(k1, k2, enc, i, in, off, len, out);
      // Steps the tweak as a 128-bit little-endian counter, carrying into the next byte when a
      // byte wraps to 0.
      for (int j = 0; j < 16; j++) {
        if (++i[j] != 0) {
          break;
        }
      }
    }
    return out;
  }

  /** One data unit, with ciphertext stealing for a partial last block. */
  private static void xtsUnit(BlockCipher k1, BlockCipher k2, boolean enc, byte[] i, byte[] in, int off, int len,
      byte[] out) {
    byte[] t = new byte[16];
    k2.processBlock(i, 0, t, 0);
    int r = len % 16;
    // With a partial last block, the last full block is held back for ciphertext stealing. For
    // example, len 40 gives r 8 and m 1, so bytes 16 to 39 are stolen.
    int m = len / 16 - (r == 0 ? 0 : 1);
    for (int j = 0; j < m; j++) {
      block(k1, t, in, off + 16 * j, out, off + 16 * j);
      double128(t);
    }
    if (r != 0) {
      int p = off + 16 * m;
      byte[] t2 = t.clone();
      double128(t2);
      byte[] cc = new byte[16];
      // Encryption uses tweak m for the held-back block and m + 1 for the combined one; decryption
      // undoes them in the reverse order.
      block(k1, enc ? t : t2, in, p, cc, 0);
      byte[] pp = cc.clone();
      System.arraycopy(in, p + 16, pp, 0, r);
      System.arraycopy(cc, 0, out, p + 16, r);
      block(k1, enc ? t2 : t, pp, 0, out, p);
    }
  }

  private static void block(BlockCipher c, byte[] t, byte[] in, int inOff, byte[] out, int outOff) {
    byte[] x = new byte[16];
    for (int j = 0; j < 16; j++) {
      x[j] = (byte) (in[inOff + j] ^ t[j]);
    }
    c.processBlock(x, 0, x, 0);
    for (int j = 0; j < 16; j++) {
      out[outOff + j] = (byte) (x[j] ^ t[j]);
    }
  }

  /** t times alpha in GF(2^128), little-endian as IEEE 1619 defines it. */
  private static void double128(byte[] t) {
    int carry = 0;
    for (int j = 0; j < 16; j++) {
      int b = t[j] & 0xff;
      t[j] = (byte) (b << 1 | carry);
      carry = b >>> 7;
    }
    if (carry != 0) {
      // The carry out of bit 127 is reduced by x^128 = x^7 + x^2 + x + 1, hence 0x87 into byte 0.
      t[0] ^= (byte) 0x87;
    }
  }

  /**
   * BPS: strings of up to maxb symbols go through the 8-round Feistel cipher BC; longer ones are chained
   * block by block (each block added symbol-wise to the previous ciphertext, block i's tweak halves XORed
   * with i << 16), and a short last block is covered by enciphering the last maxb symbols.
   */
  private static byte[] bps(BlockCipher c, boolean enc, byte[] tweak, int radix, byte[] in) {
    int n = in.length;
    if (n < 2) {
      throw new DataLengthException("BPS needs at least 2 symbols");
    }
    BigInteger s = BigInteger.valueOf(radix);
    // m is the most symbols whose value stays at most 2^(8*blockSize - 32), so a half fits beside
    // the 32-bit round word. For a 16-byte block, radix 10 gives m 28 and radix 256 gives m 12.
    BigInteger lim = BigInteger.ONE.shiftLeft(8 * c.getBlockSize() - 32);
    int m = 0;
    for (BigInteger p = s; p.compareTo(lim) <= 0; p = p.multiply(s)) {
      m++;
    }
    int b = 2 * m;
    int[] x = new int[n];
    for (int j = 0; j < n; j++) {
      x[j] = in[j] & 0xff;
      if (x[j] >= radix) {
        throw new DataLengthException("Symbol out of range for radix " + radix);
      }
    }
    int tl = Pack.bigEndianToInt(tweak, 0);
    int tr = Pack.bigEndianToInt(tweak, 4);
    // Only strings longer than b are split. full counts whole blocks, and tail marks leftover
    // symbols, which are covered by the last b symbols overlapping the final block.
    int full = n <= b ? 0 : n / b;
    boolean tail = n > b && n % b != 0;
    if (n <= b) {
      bc(c, x, 0, n, s, tl, tr, enc);
    } else if (enc) {
      for (int i = 0; i < full; i++) {
        chain(x, i * b, b, radix, 1, i > 0);
        bc(c, x, i * b, b, s, tl ^ i << 16, tr ^ i << 16, true);
      }
      if (tail) {
        bc(c, x, n - b, b, s, tl ^ full << 16, tr ^ full << 16, true);
      }
    } else {
      // Decryption undoes the tail first, then runs the blocks in reverse, so block i - 1 still
      // holds ciphertext when block i is unchained.
      if (tail) {
        bc(c, x, n - b, b, s, tl ^ full << 16, tr ^ full << 16, false);
      }
      for (int i = full - 1; i >= 0; i--) {
        bc(c, x, i * b, b, s, tl ^ i << 16, tr ^ i << 16, false);
        // Adding radix - 1 times is subtracting modulo radix while keeping the sum non-negative:
        // with radix 10, 3 and a previous 7 give 66 % 10 = 6.
        chain(x, i * b, b, radix, radix - 1, i > 0);
      }
    }
    byte[] out = new byte[n];
    for (int j = 0; j < n; j++) {
      out[j] = (byte) x[j];
    }
    return out;
  }

  /** Adds sign times the previous block to the block at off, symbol by symbol modulo the radix. */
  private static void chain(int[] x, int off, int len, int radix, int sign, boolean apply) {
    for (int j = 0; apply && j < len; j++) {
      x[off + j] = (x[off + j] + sign * x[off - len + j]) % radix;
    }
  }

  /** The BPS internal cipher BC on x[off..off+len): 8 Feistel rounds on the halves L and R. */
  private static void bc(BlockCipher c, int[] x, int off, int len, BigInteger s, int tl, int tr, boolean enc) {
    // L takes the extra symbol of an odd length: 5 symbols split into 3 and 2.
    int l = (len + 1) / 2;
    int r = len / 2;
    BigInteger ml = s.pow(l);
    BigInteger mr = s.pow(r);
    BigInteger left = num(x, off, l, s);
    BigInteger right = num(x, off + l, r, s);
    for (int k = 0; k < 8; k++) {
      int i = enc ? k : 7 - k;
      if (i % 2 == 0) {
        BigInteger y = f(c, tr ^ i, right);
        // BigInteger.mod is never negative, so the subtraction on decryption needs no correction.
        left = (enc ? left.add(y) : left.subtract(y)).mod(ml);
      } else {
        BigInteger y = f(c, tl ^ i, left);
        right = (enc ? right.add(y) : right.subtract(y)).mod(mr);
      }
    }
    str(left, x, off, l, s);
    str(right, x, off + l, r, s);
  }

  /** The round function: E_K(w (32 bits) || v), read as an unsigned integer. */
  private static BigInteger f(BlockCipher c, int w, BigInteger v) {
    byte[] blk = new byte[c.getBlockSize()];
    Pack.intToBigEndian(w, blk, 0);
    byte[] vb = Util.bytes(v, blk.length - 4);
    System.arraycopy(vb, 0, blk, 4, vb.length);
    c.processBlock(blk, 0, blk, 0);
    // The whole block is used; the caller reduces it modulo the half's range.
    return new BigInteger(1, blk);
  }

  /** The number whose base-s digits, least significant first, are x[off..off+len). */
  private static BigInteger num(int[] x, int off, int len, BigInteger s) {
    BigInteger v = BigInteger.ZERO;
    // Digits [3, 2, 1] in base 10 give 123.
    for (int j = len - 1; j >= 0; j--) {
      v = v.multiply(s).add(BigInteger.valueOf(x[off + j]));
    }
    return v;
  }

  /**
   * Inverse of num: writes exactly len digits, least significant first.
   */
  private static void str(BigInteger v, int[] x, int off, int len, BigInteger s) {
    for (int j = 0; j < len; j++) {
      BigInteger[] qr = v.divideAndRemainder(s);
      x[off + j] = qr[1].intValue();
      v = qr[0];
    }
  }
}
