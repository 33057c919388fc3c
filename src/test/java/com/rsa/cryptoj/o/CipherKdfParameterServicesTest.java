/*
 * Exercises the provider's PBE, RC2 and ECIES ciphers, its key derivation factories, its DSA and
 * DH parameter generators and its parameter encodings. Most checks cross over to the JDK: one side
 * encrypts or encodes, and SunJCE, SUN or SunEC must decrypt or parse the result. Other checks
 * compare output against fixed vectors. The parameter generator test recomputes the DSA prime from
 * the returned seed and counter with a local helper. One static setup installs the provider, and
 * the shared constants feed both the inputs and the expected encodings.
 */
package com.rsa.cryptoj.o;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.provider.DSAGenParameterSpec;
import com.rsa.jsafe.provider.HKDFSpec;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's PBE, RC2 and ECIES ciphers, key derivation factories, parameter generators and parameters. */
class CipherKdfParameterServicesTest {

    /**
     * Provider name passed to every getInstance call that targets the code under test.
     */
    private static final String P = "JsafeJCE";
    private static final byte[] MSG = "message".getBytes(StandardCharsets.US_ASCII);
    private static final char[] PW = "password".toCharArray();
    private static final String A5 = "a5";
    /**
     * Sixteen bytes, each 0xa5. The expected encodings are built from the same A5 string, so the
     * IV and the expected hex stay in step.
     */
    private static final byte[] IV = Hex.decode(A5.repeat(16));
    /**
     * The first eight bytes of IV, used where a 64-bit block IV or salt is needed (RC2, PBE, the
     * OAEP label).
     */
    private static final byte[] IV8 = Arrays.copyOf(IV, 8);

    @BeforeAll
    static void install() {
        Security.addProvider(new JsafeJCE());
    }

    /**
     * The password-only key spec holds no salt or count, so those must come from a parameter spec
     * at cipher init. Both providers build their keys through this helper.
     */
    private static SecretKey pbeKey(String alg, String provider) throws Exception {
        return SecretKeyFactory.getInstance(alg, provider).generateSecret(new PBEKeySpec(PW));
    }

    @Test
    void pbes2InteroperatesWithTheJdkBothWays() throws Exception {
        String alg = "PBEWithHmacSHA256AndAES_256";
        // The same explicit salt, iteration count and IV are handed to both sides, so the
        // ciphertext from SunJCE must decrypt under ours.
        PBEParameterSpec spec = new PBEParameterSpec(new byte[16], 1000, new IvParameterSpec(new byte[16]));
        Cipher jdk = Cipher.getInstance(alg, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, pbeKey(alg, "SunJCE"), spec);
        Cipher ours = Cipher.getInstance(alg, P);
        ours.init(Cipher.DECRYPT_MODE, pbeKey(alg, P), spec);
        assertArrayEquals(MSG, ours.doFinal(jdk.doFinal(MSG)));

        // without a spec salt and IV are made; the JDK decrypts with the parameters given back
        ours.init(Cipher.ENCRYPT_MODE, pbeKey(alg, P));
        // Here ours generated its own salt and IV. Only its getParameters output lets the JDK
        // reproduce them.
        byte[] ct = ours.doFinal(MSG);
        AlgorithmParameters params = AlgorithmParameters.getInstance(alg, "SunJCE");
        // The parameters travel as their DER encoding, so this also checks that ours encodes PBES2
        // parameters in a form SunJCE can parse.
        params.init(ours.getParameters().getEncoded());
        jdk.init(Cipher.DECRYPT_MODE, pbeKey(alg, "SunJCE"), params);
        assertArrayEquals(MSG, jdk.doFinal(ct));
        // A fresh cipher has no salt or IV to reuse, so decrypt init without parameters must be
        // refused with InvalidKeyException.
        assertThrows(java.security.InvalidKeyException.class,
                () -> Cipher.getInstance(alg, P).init(Cipher.DECRYPT_MODE, pbeKey(alg, P)));
    }

    @Test
    void pkcs12PbeCiphersMatchTheJdk() throws Exception {
        // The salt and count are shared by both ciphers in every pair; each row names ours first
        // and the JDK name for the same scheme second.
        PBEParameterSpec spec = new PBEParameterSpec(Hex.decode("0102030405060708"), 2048);
        String[][] pairs = {{"1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede"},
            {"PKCS12PBEWithSHA1AndRC2_40", "PBEWithSHA1AndRC2_40"},
            {"PKCS12PBEWithSHA1AndRC4_128", "PBEWithSHA1AndRC4_128"}, {"PBEWithMD5AndDES", "PBEWithMD5AndDES"}};
        for (String[] pair : pairs) {
            Cipher ours = Cipher.getInstance(pair[0], P);
            // Ours keys the PKCS #12 ciphers from a generic PKCS12PBE key. PBEWithMD5AndDES is not
            // a PKCS #12 scheme and takes a key of its own name.
            SecretKey key = pbeKey(pair[0].equals("PBEWithMD5AndDES") ? pair[0] : "PKCS12PBE", P);
            ours.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] ct = ours.doFinal(MSG);
            Cipher jdk = Cipher.getInstance(pair[1], "SunJCE");
            jdk.init(Cipher.DECRYPT_MODE, pbeKey(pair[1], "SunJCE"), spec);
            // The pair name is the failure message, so a broken row identifies itself.
            assertArrayEquals(MSG, jdk.doFinal(ct), pair[0]);
            // After the JDK check, ours must also decrypt its own ciphertext with the same key and
            // spec.
            ours.init(Cipher.DECRYPT_MODE, key, spec);
            assertArrayEquals(MSG, ours.doFinal(ct), pair[0]);
        }
    }

    @Test
    void rc2TakesTheEffectiveKeyBitsOfItsSpec() throws Exception {
        SecretKeySpec key = new SecretKeySpec(Hex.decode("009e604a6e419cd6a010ed980eea3d8a"), "RC2");
        // Forty effective key bits with a 16-byte key: the round trip only holds if both providers
        // apply the spec's 40 bits instead of a count taken from the key length.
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
        // The named curve fixes the key size and the length of the point inside the ciphertext.
        kpg.initialize(new ECGenParameterSpec("P-256"));
        KeyPair kp = kpg.generateKeyPair();
        Cipher c = Cipher.getInstance("ECIESwithAES128", P);
        c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] ct = c.doFinal(MSG);
        // The 7-byte message yields 101 bytes: 65 + 16 + 20. The 65 matches an uncompressed P-256
        // point (one prefix byte plus two 32-byte coordinates).
        assertEquals(65 + 16 + 20, ct.length);
        // The parameters produced during encryption are passed back for decryption.
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate(), c.getParameters());
        assertArrayEquals(MSG, c.doFinal(ct));
        // Byte 70 lies past the first 65 bytes, inside the 16-byte section, so the point is left
        // intact and only the later data changes.
        ct[70] ^= 1;
        // Initialising without parameters shows that decryption also works from the key alone. The
        // changed byte must then be reported as BadPaddingException.
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertThrows(BadPaddingException.class, () -> c.doFinal(ct));
    }

    private static byte[] derive(String alg, java.security.spec.KeySpec spec) throws Exception {
        // Runs the named factory on the spec and returns the raw derived bytes.
        return SecretKeyFactory.getInstance(alg, P).generateSecret(spec).getEncoded();
    }

    /** PBKDF2 as the JDK's and RFC 6070 case 2, HKDF RFC 5869 case 1, scrypt RFC 7914, SSKDF RFC 7518 C, TLS 1.2 PRF. */
    @Test
    void keyDerivationFactoriesGiveTheStandardOutputs() throws Exception {
        PBEKeySpec pbkdf2 = new PBEKeySpec(PW, "NaCl salt".getBytes(StandardCharsets.US_ASCII), 2048, 256);
        // Ours names this PBKDF2WithSHA256, while the JDK uses PBKDF2WithHmacSHA256. The same
        // password, salt, count and 256-bit length must give identical keys.
        assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(pbkdf2)
                .getEncoded(), derive("PBKDF2WithSHA256", pbkdf2));
        // Two iterations with a 160-bit output, checked against a fixed vector.
        assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", Hex.toHexString(derive("PBKDF2WithSHA1",
                new PBEKeySpec(PW, "salt".getBytes(StandardCharsets.US_ASCII), 2, 160))));
        byte[] ikm = new byte[22];
        Arrays.fill(ikm, (byte) 0x0b);
        // Output lengths in HKDFSpec are in bits: 42 * 8 = 336 bits, and the expected 84 hex
        // digits are 42 bytes.
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865",
                Hex.toHexString(derive("HKDFWithSHA256", new HKDFSpec(ikm, Hex.decode("000102030405060708090a0b0c"),
                        Hex.decode("f0f1f2f3f4f5f6f7f8f9"), null, 42 * 8, false))));
        // The cost packs log2(N) = 10, r = 8 and p = 16.
        assertEquals("fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b3731622eaf30d92e22a3886ff109279d"
                + "9830dac727afb94a83ee6d8360cbdfa2cc0640", Hex.toHexString(derive("scrypt",
                        new PBEKeySpec(PW, "NaCl".getBytes(StandardCharsets.US_ASCII), 0x000A0810, 512))));

        byte[] z = Hex.decode("9e56d91d817135d372834283bf84269cfb316ea3da806a48f6daa7798cfe90c4");
        byte[] info = Hex.decode("000000074131323847434d00000005416c69636500000003426f6200000080");
        // The shared secret z goes in the first argument and the other info in the third. No salt
        // is given; the 128-bit length yields 16 bytes.
        assertArrayEquals(Hex.decode("56aa8deaf8236d205c2228cd71a7101a"),
                derive("SSKDFwithSHA256", new HKDFSpec(z, null, info, null, 128, false)));
        // TLS 1.2 PRF with SHA-256: secret, seed (salt) and label (other info), 100 bytes
        assertArrayEquals(Hex.decode("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a"
                + "6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f"
                + "796789baa48082d122ee42c5a72e5a5110fff70187347b66"), derive("KDFTLS12WithSHA256", new HKDFSpec(
                Hex.decode("9bbe436ba940f017b17652849a71db35"), Hex.decode("a0ba9f936cda311827a6f796ffd5198c"),
                "test label".getBytes(StandardCharsets.US_ASCII), null, 800, false)));
    }

    /** FIPS 186-3 A.1.1.2 with SHA-224: checks q from the seed and returns the p candidate at the counter. */
    private static BigInteger fips186p(byte[] seed, int counter, BigInteger q, int l, int n) throws Exception {
        // Recomputes the prime the DSA generator should have reached, so a wrong seed, counter or
        // p makes the caller's equality check fail.
        MessageDigest md = MessageDigest.getInstance("SHA-224");
        // U is the seed's SHA-224 digest reduced mod 2^(n-1); for n = 224 that keeps 223 bits.
        BigInteger u = new BigInteger(1, md.digest(seed)).mod(BigInteger.ONE.shiftLeft(n - 1));
        // Rebuilds q as 2^(n-1) + U + 1 - (U mod 2), which forces q odd. The assertion ties the
        // returned seed to q before p is checked.
        assertEquals(q, BigInteger.ONE.shiftLeft(n - 1).add(u).add(BigInteger.ONE).subtract(u.mod(BigInteger.TWO)));
        int outlen = 224;
        // Number of hash blocks after the first. For L = 2048: (2048 + 223) / 224 - 1 = 10 - 1 =
        // 9, so 10 blocks are hashed in all.
        int blocks = (l + outlen - 1) / outlen - 1;
        // Bits kept from the last block: 2047 - 9 * 224 = 31.
        int b = l - 1 - blocks * outlen;
        BigInteger s = new BigInteger(1, seed);
        // Seed arithmetic wraps at 2^(8 * seed length), so adding the offset never produces a
        // value longer than the seed.
        BigInteger mod = BigInteger.ONE.shiftLeft(seed.length * 8);
        // Each earlier counter value used (blocks + 1) offsets. With 10 blocks per try, counter 3
        // starts at offset 1 + 3 * 10 = 31.
        int offset = 1 + counter * (blocks + 1);
        BigInteger w = BigInteger.ZERO;
        for (int j = 0; j <= blocks; j++) {
            byte[] v = s.add(BigInteger.valueOf(offset + j)).mod(mod).toByteArray();
            byte[] vs = new byte[seed.length];
            // toByteArray may add a leading sign byte or drop leading zeros. This copy
            // right-aligns the value into a buffer exactly the seed's length, trimming or
            // zero-padding the front.
            System.arraycopy(v, Math.max(0, v.length - vs.length), vs, Math.max(0, vs.length - v.length),
                    Math.min(v.length, vs.length));
            BigInteger vj = new BigInteger(1, md.digest(vs));
            // Block j is shifted up by j * 224 bits. Only the last block is cut to b bits, so W
            // stays below 2^(L-1).
            w = w.add((j == blocks ? vj.mod(BigInteger.ONE.shiftLeft(b)) : vj).shiftLeft(j * outlen));
        }
        // Adding 2^(L-1) sets the top bit, so X has exactly L bits.
        BigInteger x = w.add(BigInteger.ONE.shiftLeft(l - 1));
        // Subtracting (X mod 2q) - 1 gives p ≡ 1 mod 2q, so q divides p - 1.
        return x.subtract(x.mod(q.shiftLeft(1)).subtract(BigInteger.ONE));
    }

    /** DSA 2048/224 parameters come with a seed and counter that validate; DH parameters have a g of order q. */
    @Test
    void parameterGeneratorsGiveValidatingGroups() throws Exception {
        AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("DSA", P);
        // Asks for L = 2048, N = 224 with SHA-224, matching the fixed sizes and hash that fips186p
        // assumes.
        gen.init(new DSAGenParameterSpec(2048, 224, "SHA224"));
        // The spec is requested as the plain DSA type but cast to the provider's subclass, which
        // also carries the seed and counter.
        DSADomainParameterGenerationSpec dsa = (DSADomainParameterGenerationSpec) gen.generateParameters()
                .getParameterSpec(DSAParameterSpec.class);
        assertTrue(dsa.getP().isProbablePrime(64) && dsa.getQ().isProbablePrime(64));
        // g raised to q must give 1 mod p, i.e. g lies in the subgroup of order q.
        assertEquals(BigInteger.ONE, dsa.getG().modPow(dsa.getQ(), dsa.getP()));
        assertEquals(dsa.getP(), fips186p(dsa.getSeedBytes(), dsa.getCounter(), dsa.getQ(), 2048, 224));

        gen = AlgorithmParameterGenerator.getInstance("DH", P);
        // Only the prime length is given here; the result is cast to the provider's X9.42 spec,
        // which carries q.
        gen.init(2048);
        X942DHParameterSpec dh = (X942DHParameterSpec) gen.generateParameters().getParameterSpec(DHParameterSpec.class);
        assertEquals(2048, dh.getP().bitLength());
        // q must divide p - 1, or no subgroup of order q exists.
        assertEquals(BigInteger.ZERO, dh.getP().subtract(BigInteger.ONE).mod(dh.getQ()));
        assertEquals(BigInteger.ONE, dh.getG().modPow(dh.getQ(), dh.getP()));
    }

    @Test
    void parametersEncodeToDerTheJdkReads() throws Exception {
        // A SunEC key supplies the P-384 curve as an explicit ECParameterSpec, so ours must also
        // encode a full curve spec, not just a curve name.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
        kpg.initialize(new ECGenParameterSpec("secp384r1"));
        ECParameterSpec p384 = ((ECKey) kpg.generateKeyPair().getPublic()).getParams();
        // Each row holds the algorithm, the JDK provider used to parse the result, and the spec;
        // row i matches expected[i].
        Object[][] cases = {
            {"GCM", "SunJCE", new GCMParameterSpec(96, Hex.decode("000102030405060708090a0b"))},
            {"DH", "SunJCE", new DHParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(5), 160)},
            {"DSA", "SUN", new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11), BigInteger.valueOf(4))},
            {"EC", "SunEC", new ECGenParameterSpec("p256")}, {"EC", "SunEC", p384},
            {"AES", "SunJCE", new IvParameterSpec(IV)}, {"RC2", "SunJCE", new RC2ParameterSpec(40, IV8)},
            {"PBE", "SunJCE", new PBEParameterSpec(IV8, 2048)}, {"OAEP", "SunJCE", new OAEPParameterSpec("SHA-256",
                "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(IV8))}};
        String[] expected = {"300e040c000102030405060708090a0b", "300a020117020105020200a0", "300902011702010b020104",
            "06082a8648ce3d030107", "06052b81040022", "0410" + A5.repeat(16), "300e020200a00408" + A5.repeat(8),
            "300e0408" + A5.repeat(8) + "02020800", "3048a00f300d06096086480165030402010500a11c301a06092a864886f70d"
                + "010108300d06096086480165030402010500a217301506092a864886f70d0101090408" + A5.repeat(8)};
        // For each row, ours encodes the spec and the result must equal the expected hex. The JDK
        // then parses it and re-encodes, and ours parses the JDK encoding. The final equality
        // shows both directions keep the same value.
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
        // RC2 with 32 effective bits is the IV alone; a truncated encoding is refused.
        AlgorithmParameters rc2 = AlgorithmParameters.getInstance("RC2", P);
        // The effective bit count changes, so the encoding must change shape too (compare the
        // 40-bit row above).
        rc2.init(new RC2ParameterSpec(32, IV8));
        assertEquals("0408" + A5.repeat(8), Hex.toHexString(rc2.getEncoded()));
        AlgorithmParameters back = AlgorithmParameters.getInstance("RC2", P);
        back.init(rc2.getEncoded());
        // Reading back the IV-only form must restore the 32 effective bits, not a default.
        assertEquals(32, back.getParameterSpec(RC2ParameterSpec.class).getEffectiveKeyBits());
        // Five bytes that are not a complete encoding must raise IOException instead of yielding
        // parameters.
        assertThrows(java.io.IOException.class,
                () -> AlgorithmParameters.getInstance("RC2", P).init(new byte[] {0x30, 0x0A, 0x02, 0x01, 0x3A}));
    }
}
