package com.rsa.crypto;

import java.math.BigInteger;

/** Non-negative big integer as the module hands it out (key and parameter components). */
public final class BigNum {
  private final BigInteger value;

  public BigNum(BigInteger value) {
    this.value = value;
  }

  /** Unsigned big-endian magnitude, without a sign byte. */
  public byte[] toOctetString() {
    byte[] b = value.toByteArray();
    if (b[0] != 0 || b.length == 1) {
      return b;
    }
    byte[] r = new byte[b.length - 1];
    System.arraycopy(b, 1, r, 0, r.length);
    return r;
  }

  public int getBitLength() {
    return value.bitLength();
  }
}
