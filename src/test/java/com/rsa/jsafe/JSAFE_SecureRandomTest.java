package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
            assertFalse(Arrays.equals(a, b), alg);
            assertFalse(Arrays.equals(a, new byte[32]), alg);
            random.selfTest();
            assertEquals(alg, random.getAlgorithm());
            assertFalse(Arrays.equals(a, ((JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance(alg, "Java"))
                    .generateRandomBytes(32)), alg);
        }
    }

    @Test
    void parametersAreFixedOnceSetAndUnknownNamesAreRefused() throws Exception {
        JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("HMACDRBG256", "Java");
        random.setAlgorithmParameters(new int[] {1}, new byte[][] {"personal".getBytes()});
        random.generateRandomBytes(16);
        assertThrows(JSAFE_InvalidParameterException.class,
                () -> random.setAlgorithmParameters(new int[] {1}, new byte[][] {"again".getBytes()}));
        assertThrows(NoSuchAlgorithmException.class, () -> JSAFE_SecureRandom.getInstance("CTRDRBG512", "Java"));
        assertThrows(NoSuchAlgorithmException.class, () -> JSAFE_SecureRandom.getInstance("CTRDRBG", "Floppy"));
    }
}
