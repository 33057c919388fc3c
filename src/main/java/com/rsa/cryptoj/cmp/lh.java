/*
 * Holds PRF inputs: an optional secret key, a required label and seed, a positive output length
 * and optional PRF hash values. The seed is copied on entry and on each getSeed, so callers never
 * share the stored array. PrfKeyGenerator builds one from the values it reads from a spec.
 */
package com.rsa.cryptoj.cmp;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class lh implements AlgorithmParameterSpec {
  private final SecretKey secret;

  private final String label;

  private final byte[] seed;

  private final int outputLength;

  private String prfHashAlg;

  private int prfHashLength;

  private int prfBlockSize;

  public lh(SecretKey secret, String label, byte[] seed, int outputLength, String prfHashAlg, int prfHashLength, int prfBlockSize) {
    if ((label == null) || (seed == null)) {
      throw new NullPointerException("label and seed must not be null.");
    }
    // Zero and negative lengths both throw, so getOutputLength is always at least 1.
    if (outputLength <= 0) {
      throw new IllegalArgumentException("outputLength must be positive.");
    }
    this.secret = secret;
    this.label = label;
    this.seed = (byte[]) seed.clone();
    this.outputLength = outputLength;
    this.prfHashAlg = prfHashAlg;
    this.prfHashLength = prfHashLength;
    this.prfBlockSize = prfBlockSize;
  }

  public SecretKey getSecret() {
    return this.secret;
  }

  public String getLabel() {
    return this.label;
  }

  public byte[] getSeed() {
    return (byte[]) this.seed.clone();
  }

  public int getOutputLength() {
    return this.outputLength;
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
}
