package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SecureRandom;

/**
 * Reseeds a generator before it makes key material, unless CSP reseeding is disabled. Without one
 * the module draws from a fresh default generator, which seeds itself.
 */
public final class EntropyUtil {
  private EntropyUtil() {
  }

  public static void seed(SecureRandom random) {
    // A null generator is left untouched. The setting is read on every call.
    if (random != null && SystemSettings.isCspReseed()) {
      random.autoseed();
    }
  }
}
