package com.rsa.cryptoj.cmp;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

/**
 * Entropy from a provider's generator. The generators marked with '%' in EntropySources are
 * software PRNGs, whose output only stretches their seed, so they give their seed generator's
 * output (generateSeed); the platform generators give their output directly.
 */
final class ProviderEntropySource implements EntropySource {
  private final SecureRandom random;
  private final boolean seedOnly;
  private final String name;

  ProviderEntropySource(SecureRandom random, boolean seedOnly, String providerName, String algorithmName) {
    this.random = random;
    this.seedOnly = seedOnly;
    this.name = providerName + "/" + algorithmName;
  }

  @Override
  public byte[] getEntropy(int numBytes) {
    // generateSeed draws from the provider's seed source, not from the seeded generator's
    // stretched output.
    if (seedOnly) {
      return random.generateSeed(numBytes);
    }
    // Returns a new array of numBytes on each call; zero gives an empty array.
    byte[] out = new byte[numBytes];
    random.nextBytes(out);
    return out;
  }

  /** The provider and algorithm, e.g. "SUN/NativePRNGNonBlocking". */
  @Override
  public String toString() {
    return name;
  }
}
