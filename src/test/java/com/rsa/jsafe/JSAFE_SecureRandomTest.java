package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class JSAFE_SecureRandomTest {

    @Test
    void drbgsGiveBytesAndPassTheirSelfTest() throws Exception {
        for (String alg : new String[] {"CTRDRBG", "HMACDRBG"}) {
            JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance(alg, "Java");
            byte[] a = random.generateRandomBytes(32);
            byte[] b = new byte[32];
            random.nextBytes(b);
            // Two consecutive draws must differ, and the next line checks that a draw is not all
            // zeros.
            assertFalse(Arrays.equals(a, b), alg);
            assertFalse(Arrays.equals(a, new byte[32]), alg);
            random.selfTest();
            for (int i = 0; i < 100; i++) {
                double d = random.nextDouble();
                float f = random.nextFloat();
                // Doubles and floats must fall in [0, 1). Checking 100 draws per algorithm catches
                // a bound that is off by one.
                assertTrue(d >= 0 && d < 1 && f >= 0 && f < 1, alg);
            }
            assertEquals(alg, random.getAlgorithm());
            // A fresh instance must not repeat the first instance's output, which shows it is not
            // fixed-seeded.
            assertFalse(Arrays.equals(a, ((JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance(alg, "Java"))
                    .generateRandomBytes(32)), alg);
        }
    }

    @Test
    void parametersAreFixedOnceSetAndUnknownNamesAreRefused() throws Exception {
        JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("HMACDRBG256", "Java");
        // Parameters are accepted before the first generate call.
        random.setAlgorithmParameters(new int[] {1}, new byte[][] {"personal".getBytes()});
        random.generateRandomBytes(16);
        // After output has been produced, the parameters are fixed and a second set is refused.
        assertThrows(JSAFE_InvalidParameterException.class,
                () -> random.setAlgorithmParameters(new int[] {1}, new byte[][] {"again".getBytes()}));
        // A strength of 512 does not exist, and an unknown device name fails the same way.
        assertThrows(NoSuchAlgorithmException.class, () -> JSAFE_SecureRandom.getInstance("CTRDRBG512", "Java"));
        assertThrows(NoSuchAlgorithmException.class, () -> JSAFE_SecureRandom.getInstance("CTRDRBG", "Floppy"));
    }
}
