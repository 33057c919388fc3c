package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;

class JSAFE_SymmetricCipherTest {
    private final SecureRandom rng = new SecureRandom();

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private JSAFE_SecretKey aesKey() throws Exception {
        JSAFE_SecretKey key = JSAFE_SecretKey.getInstance("AES", "Java");
        key.generateInit(new int[] {128}, rng);
        key.generate();
        return key;
    }

    private JSAFE_SymmetricCipher encryptor(JSAFE_SecretKey key) throws Exception {
        JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        // The IV has to be generated before encryptInit; getIV and the DER identifier below depend
        // on it.
        enc.generateIV(rng);
        enc.encryptInit(key, rng);
        return enc;
    }

    @Test
    void aesCbcRoundTripsAlsoThroughItsDerAlgorithmId() throws Exception {
        JSAFE_SecretKey key = aesKey();
        byte[] plain = "forty-one bytes of plaintext, not aligned".getBytes();
        JSAFE_SymmetricCipher enc = encryptor(key);
        byte[] ct = concat(enc.encryptUpdate(plain, 0, plain.length), enc.encryptFinal());
        // PKCS5 padding fills 41 bytes up to the next 16-byte block: 41 + 7 = 48.
        assertEquals(48, ct.length);

        JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        byte[] iv = enc.getIV();
        dec.setIV(iv, 0, iv.length);
        dec.decryptInit(key);
        assertArrayEquals(plain, concat(dec.decryptUpdate(ct, 0, ct.length), dec.decryptFinal()));
        // An IV set after decryptInit still decrypts.
        JSAFE_SymmetricCipher late = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        // The all-zero IV is replaced after decryptInit, and the later IV is the one that applies.
        late.setIV(new byte[16], 0, 16);
        late.decryptInit(key);
        late.setIV(iv, 0, iv.length);
        assertArrayEquals(plain, concat(late.decryptUpdate(ct, 0, ct.length), late.decryptFinal()));

        // The DER AlgorithmIdentifier carries the IV, so a cipher made from it decrypts too.
        JSAFE_SymmetricCipher fromDer = JSAFE_SymmetricCipher.getInstance(enc.getDERAlgorithmID(), 0, "Java");
        assertEquals("CBC", fromDer.getFeedbackMode());
        fromDer.decryptInit(key);
        assertArrayEquals(plain, concat(fromDer.decryptUpdate(ct, 0, ct.length), fromDer.decryptFinal()));
    }

    @Test
    void wrongIvLengthAndUnknownTransformationsAreRefused() throws Exception {
        JSAFE_SymmetricCipher c = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        // An AES IV must be 16 bytes long, so 8 bytes are refused.
        assertThrows(JSAFE_IVException.class, () -> c.setIV(new byte[8], 0, 8));
        assertThrows(JSAFE_UnimplementedException.class,
                () -> JSAFE_SymmetricCipher.getInstance("AES/CBC/NoSuchPadding", "Java"));
        // A null transformation gives the same exception as an unknown one.
        assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_SymmetricCipher.getInstance(null, "Java"));
    }

    @Test
    void wrapsAndUnwrapsPrivateAndSecretKeysAsBer() throws Exception {
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        java.security.interfaces.RSAPrivateCrtKey k =
                (java.security.interfaces.RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        java.math.BigInteger[] parts = {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
            k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
        byte[][] data = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            byte[] b = parts[i].toByteArray();
            // toByteArray adds a zero sign byte when the top bit is set. That byte is stripped
            // here because unwrapped key data comes back unsigned.
            data[i] = b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
        }
        JSAFE_PrivateKey priv = JSAFE_PrivateKey.getInstance("RSA", "Java");
        // Order: modulus, public exponent, private exponent, p, q, dP, dQ, CRT coefficient.
        priv.setKeyData("RSAPrivateKeyCRT", data);

        JSAFE_SecretKey key = aesKey();
        JSAFE_SymmetricCipher enc = encryptor(key);
        byte[] wrapped = enc.wrapPrivateKey(priv, true);
        JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        byte[] iv = enc.getIV();
        dec.setIV(iv, 0, iv.length);
        dec.decryptInit(key);
        JSAFE_PrivateKey back = dec.unwrapPrivateKey(wrapped, 0, wrapped.length, true);
        assertEquals("RSA", back.getAlgorithm());
        assertArrayEquals(data, back.getKeyData());

        // A secret key's BER names its algorithm with the key size ("AES128").
        JSAFE_SecretKey inner = aesKey();
        // A fresh encryptor gives a new IV, so the decryptor has to be given that IV and
        // initialised again.
        enc = encryptor(key);
        wrapped = enc.wrapSecretKey(inner, true);
        iv = enc.getIV();
        dec.setIV(iv, 0, iv.length);
        dec.decryptInit(key);
        assertArrayEquals(inner.getSecretKeyData(),
                dec.unwrapSecretKey(wrapped, 0, wrapped.length, true, null).getSecretKeyData());
    }
}
