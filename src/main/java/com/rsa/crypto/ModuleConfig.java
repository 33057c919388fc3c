package com.rsa.crypto;

import java.io.File;

/** A loaded crypto module's configuration: builds FIPS 140 contexts and modules. */
public interface ModuleConfig {
  /**
   * Pass a context from this config's getFIPS140Context; mode and role are fixed by it.
   */
  CryptoModule newCryptoModule(FIPS140Context context);

  /** mode 0 FIPS140, 1 NON_FIPS140, 2 FIPS140_SSL; role 10 crypto officer, 11 user. */
  FIPS140Context getFIPS140Context(int mode, int role);

  /** Level 2 authentication: the context is authenticated with the integrity check data. */
  FIPS140Context getFIPS140Context(int mode, int role, byte[] icvData, File binaryPath);

  double getVersionDouble();

  boolean isFIPS140Compliant();

  /**
   * Feeds the seeding of the module's random generators, autoseed included.
   */
  void setEntropySource(EntropySource source);
}
