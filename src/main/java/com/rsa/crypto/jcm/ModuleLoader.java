package com.rsa.crypto.jcm;

import com.rsa.crypto.ModuleConfig;

/** Entry point of the Java crypto module: SystemSettings loads it by reflection. */
public final class ModuleLoader {
  /**
   * Created once when the class initializes; each load call returns this same instance.
   */
  private static final JcmConfig CONFIG = new JcmConfig();

  private ModuleLoader() {
  }

  /** The module's configuration (one per class loader). */
  public static ModuleConfig load() {
    return CONFIG;
  }

  /** This build's module is not a validated FIPS 140 module. */
  public static boolean isFIPS140Module() {
    return false;
  }
}
