/*
 * Exercises the Java provider's Diffie-Hellman parameters and key agreement: generated parameters
 * survive a DER round trip, parameter sizes and digests are checked, and shared secrets are
 * cross-checked against the JDK's DiffieHellman.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import org.junit.jupiter.api.Test;

class JSAFE_KeyAgreeTest {
    /**
     * One random source shared by every test in the instance.
     */
    private final SecureRandom rng = new SecureRandom();

    @Test
    void generatedDhParametersReadBackFromDerAndGiveOneSharedSecret() throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DH", "Java");
        params.generateInit(new int[] {1024}, rng);
        params.generate();
        // The parameters are encoded to a DER algorithm identifier and read back from offset 0.
        JSAFE_Parameters read = JSAFE_Parameters.getInstance(params.getDERAlgorithmID(), 0, "Java");
        assertEquals("DH", read.getAlgorithm());
        assertArrayEquals(params.getParameterData(), read.getParameterData());

        JSAFE_KeyAgree alice = JSAFE_KeyAgree.getInstance("DH", "Java");
        JSAFE_KeyAgree bob = JSAFE_KeyAgree.getInstance("DH", "Java");
        // alice uses the decoded parameters and bob the originals, so equal secrets also show the
        // round trip kept p and g.
        alice.keyAgreeInit(read, rng);
        bob.keyAgreeInit(params, rng);
        byte[] fromAlice = alice.keyAgreePhase1();
        byte[] fromBob = bob.keyAgreePhase1();
        byte[] secret = alice.keyAgreePhase2(fromBob, 0, fromBob.length);
        assertArrayEquals(secret, bob.keyAgreePhase2(fromAlice, 0, fromAlice.length));
        // A 1024-bit prime gives a 128-byte secret: 1024 / 8 = 128.
        assertEquals(128, alice.getOutputSize());
        // Once phase 2 has run, calling phase 1 again is refused.
        assertThrows(JSAFE_InvalidUseException.class, alice::keyAgreePhase1);
    }

    @Test
    void parameterSizesOutsideFips186AreRefused() throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DH", "Java");
        // Both 1000 and the pair {2048, 160} are refused at init, before any generation.
        assertThrows(JSAFE_InvalidParameterException.class, () -> params.generateInit(new int[] {1000}, rng));
        assertThrows(JSAFE_InvalidParameterException.class, () -> params.generateInit(new int[] {2048, 160}, rng));
        assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_Parameters.getInstance("DH/X", "Java"));
    }

    /** The third generateInit value picks the digest: on the same random bytes, another digest gives another prime. */
    @Test
    void thirdGenerationValuePicksTheDigest() throws Exception {
        byte[] sha1 = dhPrime(new int[] {1024, 160, 160});
        // With the same seed, a third value of 160 gives the same prime as leaving it out.
        assertArrayEquals(sha1, dhPrime(new int[] {1024, 160}));
        assertFalse(Arrays.equals(sha1, dhPrime(new int[] {1024, 160, 256})));
    }

    private static byte[] dhPrime(int[] sizes) throws Exception {
        // SHA1PRNG seeded before its first output gives the same bytes on each run, so only the
        // digest choice varies.
        SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG");
        seeded.setSeed(7);
        JSAFE_Parameters params = JSAFE_Parameters.getInstance("DH", "Java");
        params.generateInit(sizes, seeded);
        params.generate();
        // Element 0 of the parameter data is the prime p.
        return params.getParameterData()[0];
    }

    @Test
    void dhWithPeerPublicKeyOrParametersOtherThanTheKeysMatchesTheJdk() throws Exception {
        KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("DH");
        jdkGen.initialize(2048);
        // The JDK supplies a 2048-bit p and g used by both sides.
        DHParameterSpec spec = ((DHPublicKey) jdkGen.generateKeyPair().getPublic()).getParams();
        byte[] p = spec.getP().toByteArray();
        byte[] g = spec.getG().toByteArray();
        JSAFE_Parameters pg = JSAFE_Parameters.getInstance("DH", "Java");
        pg.setParameterData(new byte[][] {p, g, new byte[] {0}});
        JSAFE_KeyPair peer = JSAFE_KeyPair.getInstance("DH", "Java");
        peer.generateInit(pg, null, rng);
        peer.generate();

        JSAFE_KeyAgree alice = JSAFE_KeyAgree.getInstance("DH", "Java");
        alice.keyAgreeInit(pg, peer.getPublicKey(), rng);
        byte[] myPublic = alice.generateMyPublicValue().getKeyData()[3];
        byte[] peerX = peer.getPrivateKey().getKeyData()[3];
        // The JDK computes the secret from the peer's private value and alice's public value; both
        // must agree.
        assertArrayEquals(jdkSecret(spec, peerX, myPublic), alice.generateSharedSecret());

        // A key made on parameters that carry q, agreed on {p, g} only.
        JSAFE_Parameters pgq = JSAFE_Parameters.getInstance("X942DH", "Java");
        // q is (p - 1) / 2 for odd p; for example p = 23 gives 11.
        pgq.setParameterData(new byte[][] {p, g, spec.getP().shiftRight(1).toByteArray()});
        JSAFE_KeyPair own = JSAFE_KeyPair.getInstance("DH", "Java");
        own.generateInit(pgq, null, rng);
        own.generate();
        JSAFE_KeyAgree bob = JSAFE_KeyAgree.getInstance("DH", "Java");
        // bob agrees on {p, g} with a private key generated on {p, g, q}.
        bob.keyAgreeInit(pg, own.getPrivateKey(), rng);
        byte[] secret = bob.keyAgreePhase2(myPublic, 0, myPublic.length);
        byte[] ownX = own.getPrivateKey().getKeyData()[3];
        assertArrayEquals(jdkSecret(spec, ownX, myPublic), secret);
        // A private key without parameters is refused.
        assertThrows(JSAFE_InvalidUseException.class,
                () -> bob.keyAgreeInit(null, own.getPrivateKey(), rng));
    }

    private static byte[] jdkSecret(DHParameterSpec spec, byte[] x, byte[] y) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("DH");
        KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman");
        // BigInteger(1, ...) reads the bytes as unsigned, so a set top bit is not taken as a
        // negative sign.
        ka.init(kf.generatePrivate(new DHPrivateKeySpec(new BigInteger(1, x), spec.getP(), spec.getG())));
        ka.doPhase(kf.generatePublic(new DHPublicKeySpec(new BigInteger(1, y), spec.getP(), spec.getG())), true);
        return ka.generateSecret();
    }
}
