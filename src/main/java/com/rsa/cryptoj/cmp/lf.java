/*
 * Holds the inputs for master secret derivation: a required premaster key, major and minor
 * versions limited to 0..255, client and server randoms, and optional PRF hash and cipher values.
 * Both random arrays are copied on entry and on every get, so callers cannot change the stored
 * bytes. MasterSecretKeyGenerator builds one from the values it reads by reflection, and accepts
 * one as a spec directly when the platform spec class is missing.
 */
package com.rsa.cryptoj.cmp;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class lf implements AlgorithmParameterSpec {
  private final SecretKey premasterSecret;

  private final int majorVersion;

  private final int minorVersion;

  private final byte[] clientRandom;

  private final byte[] serverRandom;

  private String prfHashAlg;

  private int prfHashLength;

  private int prfBlockSize;

  private String cipherName;

  public lf(SecretKey premasterSecret, int majorVersion, int minorVersion, byte[] clientRandom, byte[] serverRandom, String prfHashAlg, int prfHashLength, int prfBlockSize, String cipherName) {
    if (premasterSecret == null)
      throw new NullPointerException("premasterSecret must not be null.");
    this.premasterSecret = premasterSecret;
    this.majorVersion = checkVersion(majorVersion);
    this.minorVersion = checkVersion(minorVersion);
    // A null clientRandom or serverRandom fails here at clone with NullPointerException.
    this.clientRandom = (byte[]) clientRandom.clone();
    this.serverRandom = (byte[]) serverRandom.clone();
    this.prfHashAlg = prfHashAlg;
    this.prfHashLength = prfHashLength;
    this.prfBlockSize = prfBlockSize;
    this.cipherName = cipherName;
  }

  /**
   * Shared with lj. It returns its argument so it can be used inline in assignments:
   * checkVersion(3) returns 3, while -1 or 256 throws IllegalArgumentException.
   */
  static int checkVersion(int version) {
    if ((version < 0) || (version > 255)) {
      throw new IllegalArgumentException("Version must be between 0 and 255.");
    }
    return version;
  }

  public SecretKey getPremasterSecret() {
    return this.premasterSecret;
  }

  public int getMajorVersion() {
    return this.majorVersion;
  }

  public int getMinorVersion() {
    return this.minorVersion;
  }

  public byte[] getClientRandom() {
    return (byte[]) this.clientRandom.clone();
  }

  public byte[] getServerRandom() {
    return (byte[]) this.serverRandom.clone();
  }

  public String getPRFHashAlg() {
    return this.prfHashAlg;
  }

  public int getPRFHashLength() {
    return this.prfHashLength;
  }

  public int getPRFBlockSize() {
    return this.prfBlockSize;
  }

  public String getCipherName() {
    return this.cipherName;
  }
}
