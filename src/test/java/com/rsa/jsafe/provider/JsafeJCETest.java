package com.rsa.jsafe.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;
import com.rsa.cryptoj.cmp.NativePrivateKeyHolder;
import com.rsa.cryptoj.cmp.lh;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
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

    @Test
    void aesGcmRoundTripsAndRejectsAChangedTag() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES", P);
        kg.init(256);
        SecretKey key = kg.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] msg = "attack at dawn".getBytes(StandardCharsets.US_ASCII);

        Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", P);
        enc.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        enc.updateAAD(new byte[] {1, 2, 3});
        byte[] ct = enc.doFinal(msg);
        assertEquals(msg.length + 16, ct.length);

        Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", P);
        dec.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        dec.updateAAD(new byte[] {1, 2, 3});
        assertArrayEquals(msg, dec.doFinal(ct));

        ct[ct.length - 1] ^= 1;
        dec.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        dec.updateAAD(new byte[] {1, 2, 3});
        assertThrows(BadPaddingException.class, () -> dec.doFinal(ct));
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

    @Test
    void pbkdf2MatchesTheJdk() throws Exception {
        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), "NaCl salt".getBytes(StandardCharsets.US_ASCII),
                2048, 256);
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(spec).getEncoded();
        assertArrayEquals(expected, SecretKeyFactory.getInstance("PBKDF2WithSHA256", P).generateSecret(spec).getEncoded());
    }

    @Test
    void secretKeyFactoriesCheckLengthAndAlgorithm() throws Exception {
        SecretKeyFactory aes = SecretKeyFactory.getInstance("AES", P);
        assertEquals(16, aes.generateSecret(new SecretKeySpec(new byte[16], "AES")).getEncoded().length);
        assertThrows(InvalidKeySpecException.class, () -> aes.generateSecret(new SecretKeySpec(new byte[15], "AES")));
        assertThrows(InvalidKeySpecException.class, () -> aes.generateSecret(new SecretKeySpec(new byte[16], "DES")));
        assertThrows(InvalidKeyException.class, () -> aes.translateKey(new SecretKeySpec(new byte[8], "DES")));
        SecretKey hmac = SecretKeyFactory.getInstance("HmacSHA256", P).generateSecret(new SecretKeySpec(new byte[20], "HmacSHA256"));
        assertEquals(20, hmac.getEncoded().length);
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

    @Test
    void sunTls12PrfGivesTheTls12TestVector() throws Exception {
        // SHA-256 PRF vector published for TLS 1.2 implementers: 100 bytes of "test label".
        KeyGenerator kg = KeyGenerator.getInstance("SunTls12Prf", P);
        kg.init(new lh(new SecretKeySpec(Hex.decode("9bbe436ba940f017b17652849a71db35"), "TlsPrf"), "test label",
                Hex.decode("a0ba9f936cda311827a6f796ffd5198c"), 100, "SHA-256", 32, 64));
        assertArrayEquals(Hex.decode("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a"
                + "6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab"
                + "4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff701"
                + "87347b66"), kg.generateKey().getEncoded());
    }

    @Test
    void unknownNamesAreNotFound() {
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("NoSuchCipher", P));
        assertThrows(NoSuchAlgorithmException.class, () -> KeyFactory.getInstance("NoSuchKey", P));
        assertThrows(NoSuchAlgorithmException.class, () -> SecretKeyFactory.getInstance("PBKDF2WithMD5", P));
    }
}
