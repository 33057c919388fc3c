package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

/** DER AlgorithmIdentifiers of RC2, RC5 and password-based legacy ciphers. */
class LegacyCipherDerTest {
    private static final SecureRandom RNG = new SecureRandom();
    private static final byte[] PLAIN = "twenty-three bytes long".getBytes();
    private static final char[] PASSWORD = "pass phrase".toCharArray();

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** Encrypts PLAIN with a fresh key (a password for PBE); returns {ciphertext, DER algorithm id, key}. */
    private static Object[] encrypt(String transformation, int algParam) throws Exception {
        JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance(transformation, "Java");
        if (algParam > 0) {
            enc.setAlgorithmParameters(new int[] {algParam});
        }
        JSAFE_SecretKey key;
        // For PBE the key is a password on a blank key, together with a random salt and 1000
        // iterations.
        if (transformation.startsWith("PBE")) {
            key = enc.getBlankKey();
            key.setPassword(PASSWORD, 0, PASSWORD.length);
            enc.generateSalt(RNG);
            enc.setPBEParameters(new int[] {1000});
        } else {
            // The first three characters of a non-PBE transformation name its key algorithm, for
            // example "RC2" or "RC5".
            key = JSAFE_SecretKey.getInstance(transformation.substring(0, 3), "Java");
            key.generateInit(new int[] {128}, RNG);
            key.generate();
        }
        // PKCS12 and PBES1 derive the IV from the password, so generating one is skipped for them.
        if (!transformation.contains("PKCS12") && !transformation.contains("PBES1")) {
            enc.generateIV(RNG);
        }
        enc.encryptInit(key, RNG);
        return new Object[] {concat(enc.encryptUpdate(PLAIN, 0, PLAIN.length), enc.encryptFinal()),
            enc.getDERAlgorithmID(), key};
    }

    @Test
    void cipherMadeFromTheDerAlgorithmIdDecrypts() throws Exception {
        Object[][] cases = {{"RC2/CBC/PKCS5Padding", 40}, {"RC2/CBC/PKCS5Padding", 32}, {"RC5/CBC/PKCS5Padding", 16},
            {"PBE/PBKDF2/SHA256/AES/CBC/PKCS5Padding", 256}, {"PBE/PKCS12/SHA1/RC2/CBC/PKCS5Padding", 40},
            {"PBE/PBES1/SHA1/DES/CBC/PKCS5Padding", 0}};
        for (Object[] c : cases) {
            String t = (String) c[0];
            Object[] e = encrypt(t, (Integer) c[1]);
            // The decryptor is built from the DER alone, so the DER must carry the IV, salt,
            // iterations and algorithm parameters.
            JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance((byte[]) e[1], 0, "Java");
            dec.decryptInit((JSAFE_SecretKey) e[2]);
            byte[] ct = (byte[]) e[0];
            assertArrayEquals(PLAIN, concat(dec.decryptUpdate(ct, 0, ct.length), dec.decryptFinal()), t);
        }
    }

    @Test
    void jdkDecryptsWithTheParametersOfTheDerAlgorithmId() throws Exception {
        String[][] cases = {{"PBE/PBKDF2/SHA256/AES/CBC/PKCS5Padding", "PBES2", "PBEWithHmacSHA256AndAES_256"},
            {"PBE/PKCS12/SHA1/3DES_EDE/CBC/PKCS5Padding", "PBEWithSHA1AndDESede", "PBEWithSHA1AndDESede"},
            {"RC2/CBC/PKCS5Padding", "RC2", "RC2/CBC/PKCS5Padding"}};
        for (String[] c : cases) {
            // The AES case gets 256, matching the JDK's AES_256 cipher name. The RC2 case gets 64,
            // and triple DES gets nothing.
            Object[] e = encrypt(c[0], c[0].contains("AES") ? 256 : c[0].startsWith("RC2") ? 64 : 0);
            AlgorithmParameters params = AlgorithmParameters.getInstance(c[1]);
            // Only the parameters field of the DER AlgorithmIdentifier is handed to the JDK, which
            // must parse it by itself.
            params.init(AlgorithmIdentifier.getInstance(e[1]).getParameters().toASN1Primitive().getEncoded());
            Cipher jdk = Cipher.getInstance(c[2]);
            // For PBE the JDK derives its own key from the same password. For RC2 the raw key
            // bytes are used.
            jdk.init(Cipher.DECRYPT_MODE, c[0].startsWith("PBE")
                    ? SecretKeyFactory.getInstance(c[2]).generateSecret(new PBEKeySpec(PASSWORD))
                    : new SecretKeySpec(((JSAFE_SecretKey) e[2]).getSecretKeyData(), "RC2"), params);
            assertArrayEquals(PLAIN, jdk.doFinal((byte[]) e[0]), c[0]);
        }
    }
}
