package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.SecureRandom;

import java.io.File;

/** Configuration of the Java module: its version, FIPS 140 contexts and entropy source. */
final class JcmConfig implements ModuleConfig {
  /** The module version SystemSettings checks for. */
  static final double VERSION = 6.25;
  /**
   * Seed source used only while no EntropySource has been set.
   */
  private static final java.security.SecureRandom FALLBACK = new java.security.SecureRandom();
  /** The one FIPS 140 context: the module computes alike in every mode and role. */
  private static final FIPS140Context CONTEXT = new FIPS140Context() {
  };
  /**
   * volatile because entropy() reads this without the lock that guards random.
   */
  private volatile EntropySource entropySource;
  private SecureRandom random;

  @Override
  public CryptoModule newCryptoModule(FIPS140Context context) {
    // The context is ignored; every module made here shares this config and its DRBG.
    return new JcmModule(this);
  }

  @Override
  public FIPS140Context getFIPS140Context(int mode, int role) {
    return CONTEXT;
  }

  /** The module is not FIPS 140 validated, so there is no integrity data to check. */
  @Override
  public FIPS140Context getFIPS140Context(int mode, int role, byte[] icvData, File binaryPath) {
    return CONTEXT;
  }

  @Override
  public double getVersionDouble() {
    return VERSION;
  }

  @Override
  public boolean isFIPS140Compliant() {
    return ModuleLoader.isFIPS140Module();
  }

  @Override
  public void setEntropySource(EntropySource source) {
    entropySource = source;
  }

  /** The module's shared DRBG, for the operations given no random. */
  synchronized SecureRandom random() {
    // Created once, on first use, under the lock; every caller then shares the same instance.
    if (random == null) {
      random = Randoms.newRandom(this, "CTRDRBG/128");
    }
    return random;
  }

  /** numBytes of seed material from the entropy source, or from the JDK when none is set. */
  byte[] entropy(int numBytes) {
    // Read once, so a concurrent setEntropySource cannot change the source in the middle of a
    // call.
    EntropySource s = entropySource;
    if (s != null) {
      return s.getEntropy(numBytes);
    }
    byte[] b = new byte[numBytes];
    FALLBACK.nextBytes(b);
    return b;
  }
}
