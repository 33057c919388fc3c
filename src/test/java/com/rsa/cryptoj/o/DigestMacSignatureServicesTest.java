/*
 * Exercises the provider's digests, MACs, signatures, EC key generation, key agreements and random
 * generators. It works mostly by comparing with published vectors or with the JDK's own providers.
 * MAC and digest clones are taken mid-stream to show that a copy carries the partial state
 * forward. Signatures are checked in both directions through one helper, and key agreements
 * compare both parties' secrets with each other and with a provider chosen by the JCA. The random
 * test ties the DefaultRandom service to a name taken from system settings.
 */
package com.rsa.cryptoj.o;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.cryptoj.cmp.SystemSettings;
import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's digests, MACs, signatures, EC key pairs, key agreements and random generators. */
class DigestMacSignatureServicesTest {

    /**
     * Provider name used wherever the code under test is requested explicitly.
     */
    private static final String P = "JsafeJCE";
    private static final byte[] MSG = "message".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void install() {
        // addProvider appends the provider at the end of the preference list and ignores a second
        // provider of the same name. So setup in several test classes leaves only one installed,
        // behind the JDK providers.
        Security.addProvider(new JsafeJCE());
    }

    /** SHA-256 and SHA3-256 of "abc", SHAKE128 of nothing; a clone taken mid-stream ends alike; unknown names fail. */
    @Test
    void digestsMatchTheirVectorsAndClone() throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256", P);
        md.update((byte) 'a');
        // The clone is taken after one byte; both objects then get "bc", so each digest covers
        // "abc". Equal results show the copy kept the partial state and is independent of the
        // original.
        MessageDigest copy = (MessageDigest) md.clone();
        md.update("bc".getBytes(StandardCharsets.US_ASCII));
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(abc, Hex.toHexString(md.digest()));
        copy.update("bc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(abc, Hex.toHexString(copy.digest()));
        assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", Hex.toHexString(
                MessageDigest.getInstance("SHA3-256", P).digest("abc".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("7f9c2ba4e88f827d616045507605853ed73b8093f6efbc88eb1a6eacfa66ef26",
                Hex.toHexString(MessageDigest.getInstance("SHAKE128", P).digest()));
        assertThrows(NoSuchAlgorithmException.class, () -> MessageDigest.getInstance("SHA999", P));
    }

    /** RFC 4231 case 1 (cloned mid-stream), RFC 4493 example 1, RFC 8439 2.5.2, and the PKCS #12 MAC as the JDK's. */
    @Test
    void macsMatchTheirVectors() throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256", P);
        hmac.init(new SecretKeySpec(Hex.decode("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "HmacSHA256"));
        hmac.update("Hi T".getBytes(StandardCharsets.US_ASCII));
        // Cloned after "Hi T"; both then finish with "here", so each MAC covers the full "Hi
        // There".
        Mac copy = (Mac) hmac.clone();
        String expected = "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7";
        assertEquals(expected, Hex.toHexString(hmac.doFinal("here".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(expected, Hex.toHexString(copy.doFinal("here".getBytes(StandardCharsets.US_ASCII))));

        Mac cmac = Mac.getInstance("Cmac", P);
        cmac.init(new SecretKeySpec(Hex.decode("2b3f4c92420bce57e3989dce43c2c7c5"), "AES"));
        // CMAC over the empty message, with no update calls before doFinal.
        assertEquals("bb1d6929e95937287fa37d129b756746", Hex.toHexString(cmac.doFinal()));
        Mac poly = Mac.getInstance("Poly1305", P);
        poly.init(new SecretKeySpec(Hex.decode("85deb2c9338f7f17dbf47df0492243154697436213f5284b1483b52e48eac731"),
                "Poly1305"));
        assertEquals("a8061dc1305136c6c22b8baf0c0127a9", Hex.toHexString(
                poly.doFinal("Cryptographic Forum Research Group".getBytes(StandardCharsets.US_ASCII))));

        // The JDK's PBE factory turns the password into a key; the same key object is given to
        // both MACs.
        SecretKey pass = SecretKeyFactory.getInstance("PBE", "SunJCE").generateSecret(new PBEKeySpec("pw".toCharArray()));
        PBEParameterSpec spec = new PBEParameterSpec(Hex.decode("0102030405060708"), 2048);
        // Ours and the JDK name this PKCS #12 password MAC differently. Equal tags on the same
        // message show they derive the MAC key the same way from salt and count.
        Mac ours = Mac.getInstance("HmacPKCS12PBESHA256", P);
        ours.init(pass, spec);
        Mac jdk = Mac.getInstance("HmacPBESHA256", "SunJCE");
        jdk.init(pass, spec);
        assertArrayEquals(jdk.doFinal(MSG), ours.doFinal(MSG));
        // Without a salt and count the MAC key cannot be derived, so init with the password key
        // alone must throw InvalidKeyException.
        assertThrows(java.security.InvalidKeyException.class, () -> ours.init(pass));
    }

    private static KeyPair pair(String alg, AlgorithmParameterSpec spec, int bits, String provider) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
        // A spec takes priority; bits is used only when the spec is null, which is why callers
        // pass 0 with a spec.
        if (spec != null) {
            g.initialize(spec);
        } else {
            g.initialize(bits);
        }
        return g.generateKeyPair();
    }

    /** Signs with ours and verifies with the JDK's, then the reverse; a changed message fails. */
    private static void crossCheck(String ours, String jdkName, String jdkProvider, AlgorithmParameterSpec spec,
            KeyPair kp) throws Exception {
        Signature s = Signature.getInstance(ours, P);
        Signature j = Signature.getInstance(jdkName, jdkProvider);
        if (spec != null) {
            s.setParameter(spec);
            j.setParameter(spec);
        }
        s.initSign(kp.getPrivate());
        s.update(MSG);
        byte[] sig = s.sign();
        j.initVerify(kp.getPublic());
        j.update(MSG);
        // The algorithm name is the failure message, so a failing cross-check names itself.
        assertTrue(j.verify(sig), ours);
        j.initSign(kp.getPrivate());
        j.update(MSG);
        sig = j.sign();
        s.initVerify(kp.getPublic());
        s.update(MSG);
        assertTrue(s.verify(sig), ours);
        // A completed verify resets the object to its post-initVerify state. This update therefore
        // starts a fresh message, "massage" alone, and the old signature must not match it.
        s.update("massage".getBytes(StandardCharsets.US_ASCII));
        assertFalse(s.verify(sig), ours);
    }

    @Test
    void signaturesInteroperateWithTheJdk() throws Exception {
        KeyPair rsa = pair("RSA", null, 2048, "SunRsaSign");
        crossCheck("SHA256withRSA", "SHA256withRSA", "SunRsaSign", null, rsa);
        // The same check with a key pair from ours, so ours signs with its own keys and the JDK
        // verifies with them.
        crossCheck("SHA256withRSA", "SHA256withRSA", "SunRsaSign", null, pair("RSA", null, 2048, P));
        crossCheck("SHA256withRSAandMGF1", "RSASSA-PSS", "SunRsaSign",
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1), rsa);
        crossCheck("SHA256withDSA", "SHA256withDSA", "SUN", null, pair("DSA", null, 2048, P));
        KeyPair ec = pair("EC", new ECGenParameterSpec("secp256r1"), 0, "SunEC");
        crossCheck("SHA256withECDSA", "SHA256withECDSA", "SunEC", null, ec);

        Signature raw = Signature.getInstance("RawWithECDSA", P);
        raw.initSign(ec.getPrivate());
        // The raw variant hashes nothing itself, so the caller passes the SHA-256 digest of the
        // message.
        raw.update(MessageDigest.getInstance("SHA-256").digest(MSG));
        byte[] sig = raw.sign();
        // On P-256, r and s are 32 bytes each, so 64 bytes means a fixed-width r followed by s,
        // not DER.
        assertEquals(64, sig.length);
        Signature p1363 = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC");
        p1363.initVerify(ec.getPublic());
        p1363.update(MSG);
        // SunEC's P1363 verifier hashes the message itself. Success shows the raw signature
        // matches that fixed-width format over the same digest.
        assertTrue(p1363.verify(sig));
    }

    @Test
    void ecKeySizesAbove521BitsUseP521() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", P);
        // 571 exceeds every size up to P-521; the generator is expected to fall back to the
        // 521-bit field.
        kpg.initialize(571);
        assertEquals(521, ((java.security.interfaces.ECPublicKey) kpg.generateKeyPair().getPublic()).getParams()
                .getCurve().getField().getFieldSize());
    }

    @Test
    void keyAgreementsAgree() throws Exception {
        KeyPair dh = pair("DH", null, 2048, P);
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH", "SunJCE");
        // The JDK pair reuses the DH group of ours, so both keys are in the same group.
        g.initialize(((javax.crypto.interfaces.DHPublicKey) dh.getPublic()).getParams());
        agree("DH", dh, g.generateKeyPair());
        ECGenParameterSpec p256 = new ECGenParameterSpec("secp256r1");
        agree("ECDH", pair("EC", p256, 0, "SunEC"), pair("EC", p256, 0, P));
    }

    private static void agree(String alg, KeyPair a, KeyPair b) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg, P);
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        KeyAgreement kb = KeyAgreement.getInstance(alg, P);
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        byte[] secret = ka.generateSecret();
        assertArrayEquals(secret, kb.generateSecret());
        // With no provider named, the JCA picks one in preference order. Ours was appended last,
        // so another provider normally computes this third secret.
        KeyAgreement jdk = KeyAgreement.getInstance(alg);
        jdk.init(a.getPrivate());
        jdk.doPhase(b.getPublic(), true);
        assertArrayEquals(jdk.generateSecret(), secret);
    }

    @Test
    void defaultRandomFollowsTheSettingAndGeneratorsRun() throws Exception {
        Provider p = Security.getProvider(P);
        String name = SystemSettings.getDefaultRandomName();
        Provider.Service def = p.getService("SecureRandom", "DefaultRandom");
        // The service's algorithm string carries the configured random name after a
        // "DefaultRandom: " prefix.
        assertEquals("DefaultRandom: " + name, def.getAlgorithm());
        // Both services must build instances of the same class, showing that DefaultRandom
        // resolves to the configured generator.
        assertSame(p.getService("SecureRandom", name).newInstance(null).getClass(), def.newInstance(null).getClass());
        for (String alg : new String[] {"DefaultRandom", "HMACDRBG192", "HASHDRBG256", "FIPS186PRNG", "SeederPRNG"}) {
            SecureRandom r = SecureRandom.getInstance(alg, P);
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            r.nextBytes(x);
            r.nextBytes(y);
            // Two successive 32-byte outputs must differ for each generator, which catches a
            // generator that repeats its output.
            assertFalse(Arrays.equals(x, y), alg);
        }
    }
}
