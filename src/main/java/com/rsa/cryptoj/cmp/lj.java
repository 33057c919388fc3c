/*
 * Holds the requested premaster version bytes and an optional encoded secret for
 * RsaPremasterKeyGenerator. Versions must pass lf.checkVersion, and a supplied secret must be
 * exactly 48 bytes. The secret is copied on entry and on every get, and null tells the generator
 * to draw a random secret.
 */
package com.rsa.cryptoj.cmp;

import java.security.spec.AlgorithmParameterSpec;

public class lj implements AlgorithmParameterSpec {
  private static final String LENGTH_ERROR = "Encoded secret is not exactly 48 bytes.";

  private final int majorVersion;

  private final int minorVersion;

  private final byte[] encodedSecret;

  public lj(int majorVersion, int minorVersion) {
    this.majorVersion = lf.checkVersion(majorVersion);
    this.minorVersion = lf.checkVersion(minorVersion);
    this.encodedSecret = null;
  }

  public lj(int majorVersion, int minorVersion, byte[] encodedSecret) {
    this.majorVersion = lf.checkVersion(majorVersion);
    this.minorVersion = lf.checkVersion(minorVersion);
    if (encodedSecret != null) {
      if (encodedSecret.length != 48) {
        throw new IllegalArgumentException(LENGTH_ERROR);
      }
      this.encodedSecret = (byte[]) encodedSecret.clone();
    } else {
      this.encodedSecret = null;
    }
  }

  public int getMajorVersion() {
    return this.majorVersion;
  }

  public int getMinorVersion() {
    return this.minorVersion;
  }

  /**
   * Returns a fresh copy, so callers may overwrite bytes, as the generator does with the first
   * two, without changing this object.
   */
  public byte[] getEncodedSecret() {
    return this.encodedSecret == null ? null : (byte[]) this.encodedSecret.clone();
  }
}
