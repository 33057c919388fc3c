package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class ByteUtilsTest {

  @Test
  void bigIntegersBecomeUnsignedMagnitudes() {
    // 255 carries a sign byte in two's complement; key components must not.
    assertArrayEquals(new byte[] {(byte) 0xff}, ByteUtils.toBytes(BigInteger.valueOf(255)));
    assertArrayEquals(new byte[] {0x7f}, ByteUtils.toBytes(BigInteger.valueOf(127)));
    assertArrayEquals(new byte[] {0}, ByteUtils.toBytes(BigInteger.ZERO));
    BigInteger n = BigInteger.ONE.shiftLeft(2047).add(BigInteger.ONE);
    assertEquals(256, ByteUtils.toByteArray(n).length);
    assertEquals(n, new BigInteger(1, ByteUtils.toMagnitude(n)));
    // RSA public exponent as JSAFE_KeyPair sets it.
    assertArrayEquals(new byte[] {1, 0, 1}, ByteUtils.intToBytes(65537));
  }

  @Test
  void gcmAadLengthRoundTripsThroughTheIvBlock() {
    byte[] iv = new byte[21];
    ByteUtils.writeLong(0x0102030405060708L, iv, 1);
    assertEquals(0, iv[0]);
    assertEquals(8, iv[8]);
    assertEquals(0x0102030405060708L, ByteUtils.toLong(iv, 1, 8));
    ByteUtils.writeLong(-1L, iv, 1);
    assertEquals(-1L, ByteUtils.toLong(iv, 1, 8));
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, ByteUtils.toBytes(256L));
  }

  @Test
  void intsAndPasswordsKeepHighBytes() {
    byte[] xtsIv = new byte[20];
    xtsIv[16] = (byte) 0x80;
    xtsIv[19] = 5;
    assertEquals(0x80000005, ByteUtils.bytesToInt(xtsIv, 16, 4));
    assertEquals(0x0400, ByteUtils.toInt(new byte[] {4, 0}));
    byte[] pw = {'a', (byte) 0xe9};
    assertArrayEquals(new char[] {'a', '\u00e9'}, ByteUtils.bytesToChars(pw));
    assertArrayEquals(pw, ByteUtils.charsToBytes(ByteUtils.bytesToChars(pw)));
  }
}
