package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rsa.crypto.EntropySource;
import com.rsa.crypto.ModuleConfig;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EntropySourcesTest {

  /** Here (Linux) SUN's non-blocking native generator is picked, and the module seeds from it. */
  @Test
  void moduleEntropyComesFromTheProbedSource() throws Exception {
    EntropySource picked = EntropySources.getEntropySource();
    assertEquals("SUN/NativePRNGNonBlocking", picked.toString());
    assertEquals(24, picked.getEntropy(24).length);
    ModuleConfig config = SystemSettings.getConfig();
    List<Integer> pulls = new ArrayList<>();
    config.setEntropySource(n -> {
      pulls.add(n);
      return picked.getEntropy(n);
    });
    try {
      config.newCryptoModule(config.getFIPS140Context(1, 11))
          .newSecureRandom(SystemSettings.getDefaultRandomAlgorithm()).nextBytes(new byte[16]);
      assertFalse(pulls.isEmpty(), "the module's generator took no entropy");
    } finally {
      config.setEntropySource(picked);
    }
  }
}
