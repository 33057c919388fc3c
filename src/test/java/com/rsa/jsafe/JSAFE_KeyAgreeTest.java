package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class JSAFE_KeyAgreeTest {
    private final SecureRandom rng = new SecureRandom();

    @Test
    void generatedDhParametersReadBackFromDerAndGiveOneSharedSecret() throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DH", "Java");
        params.generateInit(new int[] {1024}, rng);
        params.generate();
        JSAFE_Parameters read = JSAFE_Parameters.getInstance(params.getDERAlgorithmID(), 0, "Java");
        assertEquals("DH", read.getAlgorithm());
        assertArrayEquals(params.getParameterData(), read.getParameterData());

        JSAFE_KeyAgree alice = JSAFE_KeyAgree.getInstance("DH", "Java");
        JSAFE_KeyAgree bob = JSAFE_KeyAgree.getInstance("DH", "Java");
        alice.keyAgreeInit(read, rng);
        bob.keyAgreeInit(params, rng);
        byte[] fromAlice = alice.keyAgreePhase1();
        byte[] fromBob = bob.keyAgreePhase1();
        byte[] secret = alice.keyAgreePhase2(fromBob, 0, fromBob.length);
        assertArrayEquals(secret, bob.keyAgreePhase2(fromAlice, 0, fromAlice.length));
        assertEquals(128, alice.getOutputSize());
        assertThrows(JSAFE_InvalidUseException.class, alice::keyAgreePhase1);
    }

    @Test
    void parameterSizesOutsideFips186AreRefused() throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DH", "Java");
        assertThrows(JSAFE_InvalidParameterException.class, () -> params.generateInit(new int[] {1000}, rng));
        assertThrows(JSAFE_InvalidParameterException.class, () -> params.generateInit(new int[] {2048, 160}, rng));
        assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_Parameters.getInstance("DH/X", "Java"));
    }
}
