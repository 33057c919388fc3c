package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SecureRandom;

/** Gives out the configured default random generator of a context's module. */
public final class SecureRandomHolder {
  private SecureRandomHolder() {
  }

  /** A new generator of the default algorithm (com.rsa.crypto.default.random) for the context. */
  public static SecureRandom getRandom(FipsContext context) {
    // Each call makes a new generator. The default algorithm is read from settings every time, so
    // a changed setting applies to later calls.
    return ModuleRegistry.getModule(context).newSecureRandom(SystemSettings.getDefaultRandomAlgorithm());
  }

  public static SecureRandom getDefaultRandom() {
    // The global context is looked up at call time.
    return getRandom(GlobalFipsContext.getCurrent());
  }
}
