package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SecureRandom;

/** Reseeds a generator before it makes key material, unless CSP reseeding is disabled. */
public final class EntropyUtil {
  private EntropyUtil() {
  }

  public static void seed(SecureRandom random) {
    if (SystemSettings.isCspReseed()) {
      random.autoseed();
    }
  }
}
