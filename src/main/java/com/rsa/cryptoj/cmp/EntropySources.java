/*
 * Picks an entropy source for the runtime by probing a fixed table of JCA providers and
 * SecureRandom algorithms, falling back to DefaultEntropySource when none works. getEntropySource
 * builds the source once under the class lock and returns that same instance to every later
 * caller.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.EntropySource;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

/**
 * Utility class for acquiring an {@link EntropySource} implementation
 * which is appropriate for the runtime environment.
 */
public final class EntropySources {

  /** @internal */
  static class ProviderEntry {
    final String providerName;

    final String className;

    final String[] algorithmNames;

    final boolean[] prefixed;

    ProviderEntry(String providerName, String className, String[] algorithmNames) {
      this.providerName = providerName;
      this.className = className;

      this.algorithmNames = new String[algorithmNames.length];
      this.prefixed = new boolean[algorithmNames.length];

      // A leading '%' is stripped and recorded in the parallel prefixed array, so "%SHA1PRNG"
      // becomes "SHA1PRNG" with prefixed true; each name must be non-empty or charAt(0) throws.
      for (int i = 0; i < algorithmNames.length; ++i) {
        String n = algorithmNames[i];
        boolean isPrefixed = (n.charAt(0) == '%');
        if (isPrefixed) {
          n = n.substring(1);
        }
        this.algorithmNames[i] = n;
        this.prefixed[i] = isPrefixed;
      }
    }
  }

  private EntropySources() {
  }

  private static EntropySource createDefaultSource() {
    EntropySource source = EntropySources.probeProviders();
    if (source != null) {
      return source;
    }

    return new DefaultEntropySource();
  }

  private static EntropySource sharedSource = null;

  /**
   * Acquire the current {@link EntropySource} instance.
   */
  public static synchronized EntropySource getEntropySource() {
    // Built lazily; because the method is synchronized, concurrent first calls cannot create two
    // sources.
    if (EntropySources.sharedSource == null) {
      EntropySources.sharedSource = createDefaultSource();
    }

    return EntropySources.sharedSource;
  }

  /**
   * Order decides the result: earlier entries and earlier names win, so on SUN
   * "NativePRNGNonBlocking" is chosen before "NativePRNG".
   */
  private static final ProviderEntry PROVIDERS[] = { new ProviderEntry("SunMSCAPI",
      "sun.security.mscapi.SunMSCAPI", new String [] { "Windows-PRNG" }),

      new ProviderEntry("SUN", "sun.security.provider.Sun", new String [] {
          "NativePRNGNonBlocking", "NativePRNG", "%SHA1PRNG" }),

      new ProviderEntry("IBMJCE", "com.ibm.crypto.provider.IBMJCE",
          new String [] { "%IBMSecureRandom" }),

      new ProviderEntry("AndroidOpenSSL", "com.android.org.conscrypt.OpenSSLProvider",
          new String [] { "%SHA1PRNG" }),

      new ProviderEntry("Crypto", "org.apache.harmony.security.provider.crypto.CryptoProvider",
          new String [] { "%SHA1PRNG" }) };

  /** @internal */
  static EntropySource probeProviders() {
    for (ProviderEntry p : EntropySources.PROVIDERS) {
      for (int n = 0; n < p.algorithmNames.length; ++n) {
        String algorithmName = p.algorithmNames[n];
        boolean isPrefixed = p.prefixed[n];

        // When this check holds, the provider is first looked up by its registered name; an
        // unknown algorithm skips straight to the next name, while an unregistered provider falls
        // through to loading its class.
        if (ByteArrayUtil.isJava19OrLater()) {
          try {
            SecureRandom provRNG = SecureRandom.getInstance(algorithmName, p.providerName);
            return new ProviderEntropySource(provRNG, isPrefixed, p.providerName, algorithmName);
          } catch (NoSuchProviderException nspe) {
            // provider not registered; try loading its class below
          } catch (NoSuchAlgorithmException e) {
            // keep searching
            continue;
          }
        }
        // Any failure here, including a missing class or a class that is not a Provider, is
        // swallowed so probing moves on.
        try {
          Provider provider = (Provider) Class.forName(p.className).newInstance();
          SecureRandom provRNG = SecureRandom.getInstance(algorithmName, provider);
          return new ProviderEntropySource(provRNG, isPrefixed, p.providerName, algorithmName);
        } catch (Throwable e) {
        }
      }
    }

    // Reached only when every entry failed, which makes createDefaultSource use
    // DefaultEntropySource.
    return null;
  }
}
