package com.rsa.jsafe.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;
import com.rsa.cryptoj.cmp.NativePrivateKeyHolder;
import com.rsa.cryptoj.cmp.ld;
import com.rsa.cryptoj.cmp.lf;
import com.rsa.cryptoj.cmp.lh;
import com.rsa.cryptoj.cmp.lj;
import com.rsa.jsafe.provider.keygenerator.TlsKeyMaterialSpec;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The provider's services as a user reaches them through the JCA. */
class JsafeJCETest {

    private static final String P = "JsafeJCE";

    @BeforeAll
    static void install() {
        Security.addProvider(new JsafeJCE());
    }

    private static SecretKeySpec aes(String hex) {
        return new SecretKeySpec(Hex.decode(hex), "AES");
    }

    @Test
    void servicesAreFoundByNameAndAliasOnly() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(abc),
                MessageDigest.getInstance("OID.2.16.840.1.101.3.4.2.1", P).digest(abc));
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("NoSuchCipher", P));
        assertThrows(NoSuchAlgorithmException.class, () -> KeyFactory.getInstance("NoSuchKey", P));
        assertThrows(NoSuchAlgorithmException.class, () -> SecretKeyFactory.getInstance("PBKDF2WithMD5", P));
    }

    /**
     * SP 800-38A F.2.1; a key of the wrong length and an unpadded partial block are refused; an update into a
     * short buffer, a doFinal retried after a short buffer and a doFinal whose output overlaps its input keep the
     * JCA contract.
     */
    @Test
    void aesCbcMatchesSp800_38a() throws Exception {
        SecretKeySpec key = aes("2b7e151628aed2a6abf7158809cf4f3c");
        IvParameterSpec iv = new IvParameterSpec(Hex.decode("000102030405060708090a0b0c0d0e0f"));
        byte[] pt = Hex.decode("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
                + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] ct = c.doFinal(pt);
        assertEquals(80, ct.length);
        assertEquals("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
                + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7", Hex.toHexString(ct, 0, 64));
        c.init(Cipher.DECRYPT_MODE, key, iv);
        assertArrayEquals(pt, c.doFinal(ct));
        assertThrows(ShortBufferException.class, () -> c.update(ct, 0, 64, new byte[16], 0));
        byte[] buf = Arrays.copyOf(ct, 96);
        assertEquals(64, c.doFinal(buf, 0, 80, buf, 16));
        assertArrayEquals(pt, Arrays.copyOfRange(buf, 16, 80));
        // A doFinal refused for a short buffer can be retried with a larger one.
        c.update(ct, 0, 40);
        assertThrows(ShortBufferException.class, () -> c.doFinal(ct, 40, 40, new byte[16], 0));
        byte[] rest = new byte[48];
        assertEquals(32, c.doFinal(ct, 40, 40, rest, 0));
        assertArrayEquals(Arrays.copyOfRange(pt, 32, 64), Arrays.copyOf(rest, 32));
        assertThrows(InvalidKeyException.class,
                () -> c.init(Cipher.ENCRYPT_MODE, aes("000102030405060708090a0b0c0d0e"), iv));
        Cipher noPad = Cipher.getInstance("AES/CBC/NoPadding", P);
        noPad.init(Cipher.ENCRYPT_MODE, key, iv);
        assertThrows(IllegalBlockSizeException.class, () -> noPad.doFinal(new byte[15]));
    }

    /**
     * The other AEAD modes also decrypt under the cipher's own parameters; a changed tag is an AEADBadTagException,
     * a CBC padding failure is not.
     */
    @Test
    void aeadTagFailuresAreAeadBadTagExceptions() throws Exception {
        SecretKeySpec key = aes("000102030405060708090a0b0c0d0e0f");
        byte[] nonce = Hex.decode("101112131415161718191a1b");
        Object[][] cases = {{"AES/CCM/NoPadding", key, new CCMParameterSpec(16, nonce, 0, 32)},
            {"ChaCha20WithPoly1305", new SecretKeySpec(Arrays.copyOf(key.getEncoded(), 32), "ChaCha20"),
                new ChaCha20ParameterSpec(nonce)}};
        for (Object[] c : cases) {
            Cipher cipher = Cipher.getInstance((String) c[0], P);
            cipher.init(Cipher.ENCRYPT_MODE, (Key) c[1], (java.security.spec.AlgorithmParameterSpec) c[2]);
            byte[] ct = cipher.doFinal(new byte[32]);
            cipher.init(Cipher.DECRYPT_MODE, (Key) c[1], (java.security.spec.AlgorithmParameterSpec) c[2]);
            assertArrayEquals(new byte[32], cipher.doFinal(ct));
            cipher.init(Cipher.DECRYPT_MODE, (Key) c[1], cipher.getParameters());
            assertArrayEquals(new byte[32], cipher.doFinal(ct));
            ct[ct.length - 1] ^= 1;
            cipher.init(Cipher.DECRYPT_MODE, (Key) c[1], (java.security.spec.AlgorithmParameterSpec) c[2]);
            assertThrows(AEADBadTagException.class, () -> cipher.doFinal(ct), (String) c[0]);
        }
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
        cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        assertThrowsExactly(BadPaddingException.class, () -> cbc.doFinal(new byte[16]));
    }

    /** GCM test case 4 with its AAD; a changed tag fails; without parameters a nonce is made, once per message. */
    @Test
    void aesGcmMatchesTestCase4AndRejectsAChangedTag() throws Exception {
        SecretKeySpec key = aes("feffe9928665731c6d6a8f9467308308");
        GCMParameterSpec spec = new GCMParameterSpec(128, Hex.decode("cafebabefacedbaddecaf888"));
        byte[] aad = Hex.decode("feedfacedeadbeeffeedfacedeadbeefabaddad2");
        byte[] pt = Hex.decode("d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
                + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39");
        Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", P);
        enc.init(Cipher.ENCRYPT_MODE, key, spec);
        enc.updateAAD(aad);
        byte[] ct = enc.doFinal(pt);
        assertEquals("42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e21d514b25466931c7d8f6a5a"
                + "ac84aa051ba30b396a0aac973d58e091" + "5bc94fbc3221a5db94fae95ae7121a47", Hex.toHexString(ct));

        Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", P);
        dec.init(Cipher.DECRYPT_MODE, key, spec);
        dec.updateAAD(aad);
        assertArrayEquals(pt, dec.doFinal(ct));
        ct[ct.length - 1] ^= 1;
        dec.init(Cipher.DECRYPT_MODE, key, spec);
        dec.updateAAD(aad);
        assertThrows(AEADBadTagException.class, () -> dec.doFinal(ct));

        enc.init(Cipher.ENCRYPT_MODE, key);
        byte[] made = enc.doFinal(pt);
        dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
        assertArrayEquals(pt, dec.doFinal(made));
        byte[] nonce = enc.getIV();
        byte[] next = enc.doFinal(pt);
        assertFalse(Arrays.equals(nonce, enc.getIV()));
        dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
        assertArrayEquals(pt, dec.doFinal(next));
    }

    /** RFC 3394 4.1 and the two examples of RFC 5649; a changed wrapping fails to unwrap. */
    @Test
    void aesKeyWrapMatchesRfc3394And5649() throws Exception {
        Cipher kw = Cipher.getInstance("AESKeyWrapRFC3394", P);
        SecretKeySpec kek = aes("000102030405060708090a0b0c0d0e0f");
        kw.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = kw.wrap(aes("00112233445566778899aabbccddeeff"));
        assertEquals("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5", Hex.toHexString(wrapped));
        kw.init(Cipher.UNWRAP_MODE, kek);
        assertEquals("00112233445566778899aabbccddeeff",
                Hex.toHexString(kw.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded()));
        wrapped[0] ^= 1;
        assertThrows(InvalidKeyException.class, () -> kw.unwrap(wrapped, "AES", Cipher.SECRET_KEY));

        Cipher kwp = Cipher.getInstance("AESKeyWrapRFC5649", P);
        kwp.init(Cipher.WRAP_MODE, aes("5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8"));
        assertEquals("138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a", Hex.toHexString(
                kwp.wrap(new SecretKeySpec(Hex.decode("c37b7e6492584340bed12207808941155068f738"), "HmacSHA1"))));
        assertEquals("afbeb0f07dfbf5419200f2ccb50bb24f",
                Hex.toHexString(kwp.wrap(new SecretKeySpec(Hex.decode("466f7250617369"), "RC4"))));
    }

    @Test
    void rsaOaepSha256RoundTripsWithAProviderKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", P);
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        SecretKey aes = new SecretKeySpec(new byte[16], "AES");

        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", P);
        wrap.init(Cipher.WRAP_MODE, kp.getPublic());
        byte[] wrapped = wrap.wrap(aes);
        assertEquals(256, wrapped.length);

        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", P);
        unwrap.init(Cipher.UNWRAP_MODE, kp.getPrivate());
        assertArrayEquals(aes.getEncoded(), unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
        // The JDK's own OAEP (SHA-256, MGF1 with SHA-1) reads what the provider wrote.
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA", "SunRsaSign")
                .generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded())));
        assertArrayEquals(aes.getEncoded(), jdk.doFinal(wrapped));
    }

    /** Import checks length and algorithm; the Poly1305 generator derives RFC 8439 2.6.2's one-time key. */
    @Test
    void secretKeysAreImportedAndGenerated() throws Exception {
        SecretKeyFactory aes = SecretKeyFactory.getInstance("AES", P);
        assertEquals(16, aes.generateSecret(new SecretKeySpec(new byte[16], "AES")).getEncoded().length);
        assertThrows(InvalidKeySpecException.class, () -> aes.generateSecret(new SecretKeySpec(new byte[15], "AES")));
        assertThrows(InvalidKeySpecException.class, () -> aes.generateSecret(new SecretKeySpec(new byte[16], "DES")));
        assertThrows(InvalidKeyException.class, () -> aes.translateKey(new SecretKeySpec(new byte[8], "DES")));
        SecretKey hmac = SecretKeyFactory.getInstance("HmacSHA256", P).generateSecret(new SecretKeySpec(new byte[20], "HmacSHA256"));
        assertEquals(20, hmac.getEncoded().length);

        KeyGenerator poly = KeyGenerator.getInstance("Poly1305", P);
        poly.init(new Poly1305ParameterSpec(Hex.decode("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f"),
                Hex.decode("000000000001020304050607")));
        assertEquals("8ad5a08b905f81cc815040274ab29471a833b637e3fd0da508dbb8e2fdd1a646",
                Hex.toHexString(poly.generateKey().getEncoded()));
    }

    /** A secret with a leading zero split into five shares comes back from any three; a short spec is refused. */
    @Test
    void shamirSplitRecoversFromAnyThreeOfFive() throws Exception {
        byte[] secret = Hex.decode("00000102030405060708090a0b0c0d0e0f");
        byte[][] xs = {{1}, {2}, {3}, {4}, {5}};
        KeyGenerator g = KeyGenerator.getInstance("SSS", P);
        g.init(new SSSParameterSpec(256, 3, secret, xs, "SHA256"));
        SecretKeyFactory f = SecretKeyFactory.getInstance("SSS", P);
        SSSKeySpec shares = (SSSKeySpec) f.getKeySpec(g.generateKey(), SSSKeySpec.class);
        byte[][] ys = shares.getYData();
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                for (int k = j + 1; k < 5; k++) {
                    assertArrayEquals(secret, f.generateSecret(new SSSKeySpec(3, shares.getModulus(),
                            new byte[][] {xs[i], xs[j], xs[k]}, new byte[][] {ys[i], ys[j], ys[k]}, "SHA256",
                            shares.getDigestData())).getEncoded());
                }
            }
        }
        assertThrows(InvalidKeySpecException.class, () -> f.generateSecret(new SSSKeySpec(2, shares.getModulus(),
                new byte[][] {xs[0], xs[1]}, new byte[][] {ys[0], ys[1]}, "SHA256", shares.getDigestData())));
    }

    /** A PKCS #1 key that OpenSSL encrypted with DES-EDE3-CBC under "secret". */
    private static final String PEM = "-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\n"
            + "DEK-Info: DES-EDE3-CBC,83DAB30D43BFECA1\n\n"
            + "NY8XjpxOlt6KuotqWt/kWKSSHLi+YIAVIKXg/Iuoets24fNfP7VNrFzgrfe9xcYx\n"
            + "wFCIg0XSn2mfsGTXmIFy+/Og/NfOJDzgYrgoMkbKjuymcG4HPI6e05I1RUe5Y6Pj\n"
            + "VZnNdJ2XxBmn0rV1Eu3XW5Lv5tOj213MiFPTx4u/9BxYFVPbeMsibBDMCe/dwGe5\n"
            + "H9vf1/FCpFF+0j+ARlFOSwfG5CcKgcug/iUGpDSRktR4CU5/+rtcVh0dTxEgtt8k\n"
            + "irTANNwYXUv427lHmb/9H4ppkWQK9FDGrt6v3EBHHhwUhbAL8FXm5jJ0pkUnvMUB\n"
            + "mkLuqyUxYXaWUx9mhg6Q9e2XjpKJypRJdlPY2XEKE0a2Mn8d/DX0grh+GsWqQSgs\n"
            + "ov4PIJcDlD0yhvcfetpKUCO+87uroYq61aY1X5dAGOQ=\n-----END RSA PRIVATE KEY-----\n";

    /** The JDK's RSA, DSA and DH encodings import as the same keys; an encrypted PEM key imports and exports as PEM. */
    @Test
    void keyFactoriesImportJdkKeysAndPem() throws Exception {
        String[][] algs = {{"RSA", "SunRsaSign"}, {"DSA", "SUN"}, {"DH", "SunJCE"}};
        for (String[] a : algs) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(a[0], a[1]);
            g.initialize(2048);
            KeyPair jdk = g.generateKeyPair();
            KeyFactory kf = KeyFactory.getInstance(a[0], P);
            KeyFactory back = KeyFactory.getInstance(a[0], a[1]);
            Key pub = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
            assertEquals(jdk.getPublic(), back.generatePublic(new X509EncodedKeySpec(pub.getEncoded())), a[0]);
            Key priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
            assertEquals(jdk.getPrivate(), back.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded())), a[0]);
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA", P);
        RSAPrivateKey k = (RSAPrivateKey) rsa.generatePrivate(
                new RSAPrivateKeyPEMSpec(PEM.getBytes(StandardCharsets.US_ASCII), "secret".toCharArray()));
        assertEquals("a6f08c7eeffe482ad887ad1eea1fe1222b77fd51a9aa114a663002fdfcfacfee881e24f3ef65b9d422e7a1dd226282a4"
                + "df1a1a7a1ff7b0e10ac13fefa420883d", k.getModulus().toString(16));
        byte[] clear = rsa.getKeySpec(k, RSAPrivateKeyPEMSpec.class).getEncodedData();
        assertTrue(new String(clear, StandardCharsets.US_ASCII).startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals(k.getPrivateExponent(),
                ((RSAPrivateKey) rsa.generatePrivate(new RSAPrivateKeyPEMSpec(clear))).getPrivateExponent());
        assertEquals(k.getModulus(), rsa.getKeySpec(rsa.generatePublic(new RSAPublicKeySpec(k.getModulus(),
                java.math.BigInteger.valueOf(65537))), RSAPublicKeySpec.class).getModulus());
    }

    @Test
    void ecKeyFactoryImportsJdkEncodingsThatSignThroughTheModule() throws Exception {
        KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("EC", "SunEC");
        jdkGen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair jdk = jdkGen.generateKeyPair();
        KeyFactory kf = KeyFactory.getInstance("EC", P);
        PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        assertEquals(((java.security.interfaces.ECPrivateKey) jdk.getPrivate()).getS(),
                ((java.security.interfaces.ECPrivateKey) priv).getS());
        assertArrayEquals(jdk.getPublic().getEncoded(), pub.getEncoded());

        NativePrivateKeyHolder holder = (NativePrivateKeyHolder) priv;
        com.rsa.crypto.Signature signer = holder.getModule().newSignature("SHA256/ECDSA");
        signer.initSign(holder.getNativeKey(), JavaSecureRandomAdapter.wrap(new SecureRandom()));
        byte[] msg = "to be signed".getBytes(StandardCharsets.US_ASCII);
        signer.update(msg);
        Signature verifier = Signature.getInstance("SHA256withECDSA", "SunEC");
        verifier.initVerify(jdk.getPublic());
        verifier.update(msg);
        assertTrue(verifier.verify(signer.sign()));

        assertThrows(InvalidKeySpecException.class, () -> kf.generatePublic(new X509EncodedKeySpec(
                KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair().getPublic().getEncoded())));
    }

    /** P_hash of RFC 5246 section 5, computed with the JDK's HMAC. */
    private static byte[] pHash(String mac, byte[] secret, String label, byte[] seed, int len) throws Exception {
        Mac m = Mac.getInstance(mac, "SunJCE");
        m.init(new SecretKeySpec(secret, mac));
        byte[] labelSeed = org.bouncycastle.util.Arrays.concatenate(label.getBytes(StandardCharsets.US_ASCII), seed);
        byte[] out = new byte[0];
        for (byte[] a = m.doFinal(labelSeed); out.length < len; a = m.doFinal(a)) {
            m.update(a);
            out = org.bouncycastle.util.Arrays.concatenate(out, m.doFinal(labelSeed));
        }
        return Arrays.copyOf(out, len);
    }

    private static SecretKey generate(String alg, java.security.spec.AlgorithmParameterSpec spec) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(alg, P);
        kg.init(spec);
        return kg.generateKey();
    }

    /** The TLS 1.2 PRF vector, then premaster, master secret and key block of TLS 1.2, and TLS 1.0's PRF. */
    @Test
    void tlsGeneratorsFollowThePrf() throws Exception {
        assertArrayEquals(Hex.decode("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a"
                + "6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab"
                + "4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff701"
                + "87347b66"), generate("SunTls12Prf", new lh(new SecretKeySpec(Hex.decode(
                "9bbe436ba940f017b17652849a71db35"), "TlsPrf"), "test label", Hex.decode("a0ba9f936cda311827a6f796ffd5198c"),
                100, "SHA-256", 32, 64)).getEncoded());

        byte[] client = new byte[32];
        byte[] server = new byte[32];
        Arrays.fill(client, (byte) 1);
        Arrays.fill(server, (byte) 2);
        SecretKey pms = generate("SunTlsRsaPremasterSecret", new lj(3, 3));
        assertEquals(48, pms.getEncoded().length);
        assertArrayEquals(new byte[] {3, 3}, Arrays.copyOf(pms.getEncoded(), 2));
        SecretKey ms = generate("SunTlsMasterSecret", new lf(pms, 3, 3, client, server, "SHA-256", 32, 64, null));
        assertArrayEquals(pHash("HmacSHA256", pms.getEncoded(), "master secret",
                org.bouncycastle.util.Arrays.concatenate(client, server), 48), ms.getEncoded());
        TlsKeyMaterialSpec km = (TlsKeyMaterialSpec) generate("SunTlsKeyMaterial",
                new ld(ms, 3, 3, client, server, "AES", 16, 0, 16, 32, "SHA-256", 32, 64));
        byte[] block = pHash("HmacSHA256", ms.getEncoded(), "key expansion",
                org.bouncycastle.util.Arrays.concatenate(server, client), 128);
        assertArrayEquals(Arrays.copyOf(block, 32), km.getClientMacKey().getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 80, 96), km.getServerCipherKey().getEncoded());
        assertArrayEquals(Arrays.copyOfRange(block, 112, 128), km.getServerIv().getIV());

        byte[] secret = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] tls10 = pHash("HmacMD5", Arrays.copyOf(secret, 8), "test label", client, 40);
        byte[] sha1 = pHash("HmacSHA1", Arrays.copyOfRange(secret, 8, 16), "test label", client, 40);
        for (int i = 0; i < tls10.length; i++) {
            tls10[i] ^= sha1[i];
        }
        assertArrayEquals(tls10, generate("SunTlsPrf", new lh(new SecretKeySpec(secret, "TlsPrf"), "test label",
                client, 40, null, 0, 0)).getEncoded());
    }
}
