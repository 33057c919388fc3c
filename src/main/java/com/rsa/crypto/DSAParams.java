package com.rsa.crypto;

/** DSA domain parameters, with the seed, counter and digest of their FIPS 186 generation when known. */
public interface DSAParams extends PQGParams {
  /** The generation seed, or null. */
  byte[] getSeed();

  /**
   * The FIPS 186 counter, meaningful only together with the seed.
   */
  int getCounter();

  /** The digest the parameters were generated with, or null. */
  String getDigest();
}
