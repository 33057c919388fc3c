package com.rsa.crypto;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/** Non-negative big integer as the module hands it out (key and parameter components). */
public final class BigNum {
  private final BigInteger value;

  /**
   * Stored as given; BigInteger is immutable, so no copy is needed.
   */
  public BigNum(BigInteger value) {
    this.value = value;
  }

  /** Unsigned big-endian magnitude, without a sign byte. */
  public byte[] toOctetString() {
    // The sign byte is dropped: 255 gives {0xff}, not {0x00, 0xff}.
    return BigIntegers.asUnsignedByteArray(value);
  }

  public int getBitLength() {
    return value.bitLength();
  }
}
