package com.rsa.cryptoj.o;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsafe.provider.HKDFSpec;
import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's PBE, RC2, ECIES ciphers, SSKDF and TLS KDF factories and algorithm parameters. */
class ProviderServicesBTest {

    private static final String P = "JsafeJCE";
    private static final byte[] MSG = "message".getBytes(StandardCharsets.US_ASCII);
    private static final char[] PW = "password".toCharArray();

    @BeforeAll
    static void install() {
        Security.addProvider(new JsafeJCE());
    }

    private static SecretKey pbeKey(String alg, String provider) throws Exception {
        return SecretKeyFactory.getInstance(alg, provider).generateSecret(new PBEKeySpec(PW));
    }

    @Test
    void pbes2InteroperatesWithTheJdkBothWays() throws Exception {
        String alg = "PBEWithHmacSHA256AndAES_256";
        PBEParameterSpec spec = new PBEParameterSpec(new byte[16], 1000, new IvParameterSpec(new byte[16]));
        Cipher jdk = Cipher.getInstance(alg, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, pbeKey(alg, "SunJCE"), spec);
        Cipher ours = Cipher.getInstance(alg, P);
        ours.init(Cipher.DECRYPT_MODE, pbeKey(alg, P), spec);
        assertArrayEquals(MSG, ours.doFinal(jdk.doFinal(MSG)));

        // without a spec salt and IV are made; the JDK decrypts with the parameters given back
        ours.init(Cipher.ENCRYPT_MODE, pbeKey(alg, P));
        byte[] ct = ours.doFinal(MSG);
        AlgorithmParameters params = AlgorithmParameters.getInstance(alg, "SunJCE");
        params.init(ours.getParameters().getEncoded());
        jdk.init(Cipher.DECRYPT_MODE, pbeKey(alg, "SunJCE"), params);
        assertArrayEquals(MSG, jdk.doFinal(ct));
        assertThrows(java.security.InvalidKeyException.class,
                () -> Cipher.getInstance(alg, P).init(Cipher.DECRYPT_MODE, pbeKey(alg, P)));
    }

    @Test
    void pkcs12PbeCiphersMatchTheJdk() throws Exception {
        PBEParameterSpec spec = new PBEParameterSpec(Hex.decode("0102030405060708"), 2048);
        String[][] pairs = {{"1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede"},
            {"PKCS12PBEWithSHA1AndRC2_40", "PBEWithSHA1AndRC2_40"},
            {"PKCS12PBEWithSHA1AndRC4_128", "PBEWithSHA1AndRC4_128"}, {"PBEWithMD5AndDES", "PBEWithMD5AndDES"}};
        for (String[] pair : pairs) {
            Cipher ours = Cipher.getInstance(pair[0], P);
            SecretKey key = pbeKey(pair[0].equals("PBEWithMD5AndDES") ? pair[0] : "PKCS12PBE", P);
            ours.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] ct = ours.doFinal(MSG);
            Cipher jdk = Cipher.getInstance(pair[1], "SunJCE");
            jdk.init(Cipher.DECRYPT_MODE, pbeKey(pair[1], "SunJCE"), spec);
            assertArrayEquals(MSG, jdk.doFinal(ct), pair[0]);
            ours.init(Cipher.DECRYPT_MODE, key, spec);
            assertArrayEquals(MSG, ours.doFinal(ct), pair[0]);
        }
    }

    @Test
    void rc2TakesTheEffectiveKeyBitsOfItsSpec() throws Exception {
        SecretKeySpec key = new SecretKeySpec(Hex.decode("000102030405060708090a0b0c0d0e0f"), "RC2");
        RC2ParameterSpec spec = new RC2ParameterSpec(40, new byte[8]);
        Cipher ours = Cipher.getInstance("RC2/CBC/PKCS5Padding", P);
        ours.init(Cipher.ENCRYPT_MODE, key, spec);
        Cipher jdk = Cipher.getInstance("RC2/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(MSG, jdk.doFinal(ours.doFinal(MSG)));
    }

    @Test
    void eciesRoundTripsAndRejectsAChangedCiphertext() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", P);
        kpg.initialize(new ECGenParameterSpec("P-256"));
        KeyPair kp = kpg.generateKeyPair();
        Cipher c = Cipher.getInstance("ECIESwithAES128", P);
        c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] ct = c.doFinal(MSG);
        assertEquals(65 + 16 + 20, ct.length);
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), c.getParameters());
        assertArrayEquals(MSG, c.doFinal(ct));
        ct[70] ^= 1;
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertThrows(BadPaddingException.class, () -> c.doFinal(ct));
    }

    @Test
    void kdfFactoriesGiveTheStandardVectors() throws Exception {
        // RFC 7518 appendix C: the SP 800-56A single-step KDF with SHA-256
        byte[] z = Hex.decode("9e56d91d817135d372834283bf84269cfb316ea3da806a48f6daa7798cfe90c4");
        byte[] info = Hex.decode("000000074131323847434d00000005416c69636500000003426f6200000080");
        SecretKey k = SecretKeyFactory.getInstance("SSKDFwithSHA256", P)
                .generateSecret(new HKDFSpec(z, null, info, null, 128, false));
        assertArrayEquals(Hex.decode("56aa8deaf8236d205c2228cd71a7101a"), k.getEncoded());

        // TLS 1.2 PRF with SHA-256: secret, seed (salt) and label (other info), 100 bytes
        k = SecretKeyFactory.getInstance("KDFTLS12WithSHA256", P).generateSecret(new HKDFSpec(
                Hex.decode("9bbe436ba940f017b17652849a71db35"), Hex.decode("a0ba9f936cda311827a6f796ffd5198c"),
                "test label".getBytes(StandardCharsets.US_ASCII), null, 800, false));
        assertArrayEquals(Hex.decode("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a"
                + "6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f"
                + "796789baa48082d122ee42c5a72e5a5110fff70187347b66"), k.getEncoded());
    }

    @Test
    void parametersEncodeToDerTheJdkReads() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
        kpg.initialize(new ECGenParameterSpec("secp384r1"));
        ECParameterSpec p384 = ((ECKey) kpg.generateKeyPair().getPublic()).getParams();
        Object[][] cases = {
            {"GCM", "SunJCE", new GCMParameterSpec(96, Hex.decode("000102030405060708090a0b"))},
            {"DH", "SunJCE", new DHParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(5), 160)},
            {"DSA", "SUN", new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11), BigInteger.valueOf(4))},
            {"EC", "SunEC", new ECGenParameterSpec("p256")}, {"EC", "SunEC", p384}};
        String[] expected = {"300e040c000102030405060708090a0b", "300a020117020105020200a0", "300902011702010b020104",
            "06082a8648ce3d030107", "06052b81040022"};
        for (int i = 0; i < cases.length; i++) {
            AlgorithmParameters ours = AlgorithmParameters.getInstance((String) cases[i][0], P);
            ours.init((AlgorithmParameterSpec) cases[i][2]);
            assertEquals(expected[i], Hex.toHexString(ours.getEncoded()));
            AlgorithmParameters jdk = AlgorithmParameters.getInstance((String) cases[i][0], (String) cases[i][1]);
            jdk.init(ours.getEncoded());
            AlgorithmParameters back = AlgorithmParameters.getInstance((String) cases[i][0], P);
            back.init(jdk.getEncoded());
            assertEquals(Hex.toHexString(ours.getEncoded()), Hex.toHexString(back.getEncoded()));
        }
    }
}
