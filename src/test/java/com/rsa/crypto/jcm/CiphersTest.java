/*
 * Runs the module's symmetric, asymmetric and key-wrap ciphers through one helper: init, a single
 * update, then doFinal into a buffer sized by getOutputSize. Results are checked against published
 * vectors, against the JDK's RSA ciphers on one shared 2048-bit key pair, and against
 * BouncyCastle's concatenation KDF and RFC 5649 unwrap for the KEM case. In every call mode 1
 * encrypts and mode 2 decrypts, as the JDK round trips confirm.
 */
package com.rsa.crypto.jcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC5649WrapEngine;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** The module's ciphers as ModuleRegistry hands them out, against published vectors and the JDK. */
class CiphersTest {
  /**
   * Static and set only once by rsa(), so every test and instance uses the same key pair. Both the
   * JDK and module-side keys are built from it.
   */
  private static KeyPair rsa;
  private final CryptoModule module = ModuleRegistry.getModule(GlobalFipsContext.getCurrent());
  private final KeyBuilder kb = module.getKeyBuilder();

  /**
   * Takes alternating name and value arguments, so params("keyBits", 256, "info", info) sets two
   * entries; an odd count fails on the last name.
   */
  private AlgInputParams params(Object... kv) {
    AlgInputParams p = module.newAlgInputParams();
    for (int i = 0; i < kv.length; i += 2) {
      p.set((String) kv[i], kv[i + 1]);
    }
    return p;
  }

  private Key secret(String hex) {
    byte[] k = Hex.decode(hex);
    return kb.newSecretKey(k, 0, k.length);
  }

  /** init, one update and doFinal; returns the output. */
  private static byte[] run(Cipher c, int mode, Key key, AlgInputParams p, byte[] in) {
    c.init(mode, key, p, null);
    // The buffer is sized for the whole input up front, and doFinal writes after what update
    // produced. The final copy trims the output when decryption writes less, as after padding
    // removal or a MAC check.
    byte[] out = new byte[c.getOutputSize(in.length)];
    int n = c.update(in, 0, in.length, out, 0);
    n += c.doFinal(out, n);
    return Arrays.copyOf(out, n);
  }

  private byte[] run(String alg, int mode, Key key, AlgInputParams p, byte[] in) {
    return run(module.newSymmetricCipher(alg), mode, key, p, in);
  }

  private static synchronized KeyPair rsa() throws Exception {
    if (rsa == null) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      rsa = g.generateKeyPair();
    }
    return rsa;
  }

  private static byte[] b(BigInteger v) {
    // toByteArray is signed big-endian and may carry a leading zero byte; the key builder receives
    // it as is.
    return v.toByteArray();
  }

  private Key rsaPublic() throws Exception {
    java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) rsa().getPublic();
    return kb.newRSAPublicKey(b(k.getModulus()), b(k.getPublicExponent()));
  }

  private Key rsaPrivate() throws Exception {
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa().getPrivate();
    return kb.newRSAPrivateKey(b(k.getModulus()), b(k.getPublicExponent()), b(k.getPrivateExponent()),
        b(k.getPrimeP()), b(k.getPrimeQ()), b(k.getPrimeExponentP()), b(k.getPrimeExponentQ()),
        b(k.getCrtCoefficient()), null);
  }

  @Test
  void ccmSp800_38cExample1TakesTheLeadingAadFromTheInput() {
    // The input's first 8 bytes are associated data and the last 4 are payload. The iv's leading
    // fields match those counts and the 4-byte tag of the example, followed by the 7-byte nonce,
    // so the output is 4 ciphertext bytes plus the tag, 8 in all.
    byte[] iv = Hex.decode("04" + "0000000000000008" + "0000000000000004" + "10111213141516");
    byte[] ct = run("AES/CCM/NoPad", 1, secret("40e2720bc6d720fbbdcaf718e93431c8"), params("iv", iv),
        Hex.decode("0001020304050607" + "20212223"));
    assertEquals("7162015b4dac255d", Hex.toHexString(ct));
  }

  @Test
  void wrongKeyLengthsAreRefused() {
    Key k15 = secret("0007f5a9593efed78275b51effba6e");
    // A 15-byte key fits no AES size, so both the block cipher and the key wrap refuse it at init.
    assertThrows(InvalidKeyException.class, () -> module.newSymmetricCipher("AES/CBC/PKCS5Pad").init(1, k15, null, null));
    assertThrows(InvalidKeyException.class, () -> module.newKeyWrapCipher("AESKeyWrapRFC3394").init(1, k15, null, null));
    // XTS needs two AES keys, so a single 16-byte key is refused here.
    assertThrows(InvalidKeyException.class, () -> module.newSymmetricCipher("AES/XTS/NoPad")
        .init(1, secret("009e604a6e419cd6a010ed980eea3d8a"), params("iv", new byte[20]), null));
  }

  @Test
  void xtsMatchesIeee1619VectorsIncludingCiphertextStealing() {
    assertEquals("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e", Hex.toHexString(
        run("AES/XTS/NoPad", 1, secret("00".repeat(32)), params("iv", new byte[20]), new byte[32])));
    Key k = secret("fff1b55ca1087e47951e2ad12dd965032a2d079b6e820acfdf48653500ca1d51");
    // The XTS iv is 20 bytes, the 16-byte tweak followed by 4 more bytes, the same layout
    // XTSParameterSpec.convertToIV builds.
    AlgInputParams p = params("iv", Hex.decode("9a785634120000000000000000000000" + "00000000"));
    // The 17-byte input is one full block plus one byte, so the last block relies on ciphertext
    // stealing and the output is also 17 bytes.
    byte[] ct = run("AES/XTS/NoPad", 1, k, p, Hex.decode("009e604a6e419cd6a010ed980eea3d8a10"));
    assertEquals("6c1625db4671522d3d7599601de7ca09ed", Hex.toHexString(ct));
    assertEquals("009e604a6e419cd6a010ed980eea3d8a10", Hex.toHexString(run("AES/XTS/NoPad", 2, k, p, ct)));
  }

  @Test
  void bpsKeepsTheAlphabetOverChainedBlocks() {
    Key k = secret("009e604a6e419cd6a010ed980eea3d8a");
    // The trailing 4 bytes hold 10. Every input and output byte here stays in 0..9, and the input
    // containing the byte 10 is refused in the last assertion.
    AlgInputParams p = params("iv", Hex.decode("0102030405060708" + "0000000a"));
    byte[] digits = new byte[130];
    // The 130 digits cycle through 0..9 thirteen times.
    for (int i = 0; i < digits.length; i++) {
      digits[i] = (byte) (i % 10);
    }
    byte[] ct = run("AES/BPS/NoPad", 1, k, p, digits);
    assertEquals(digits.length, ct.length);
    for (byte d : ct) {
      assertTrue(d >= 0 && d < 10);
    }
    assertNotEquals(Hex.toHexString(digits), Hex.toHexString(ct));
    assertArrayEquals(digits, run("AES/BPS/NoPad", 2, k, p, ct));
    assertThrows(IllegalBlockSizeException.class, () -> run("AES/BPS/NoPad", 1, k, p, new byte[] {1, 10}));
  }

  @Test
  void chaCha20StartsAtTheGivenCounter() {
    byte[] pt = "Ladies and Gentlemen of the class of '99".getBytes(StandardCharsets.US_ASCII);
    byte[] ct = run("ChaCha20", 1, secret("000819304d06603ce44daf5fc05ed62e689b1ee62bc7f7831c7e8cec6557a7c0"),
        params("nonce", Hex.decode("000000000000004a00000000"), "counter", 1), pt);
    assertEquals("6e2e359a2568f98041ba0728dd0d6981", Hex.toHexString(ct, 0, 16));
  }

  @Test
  void desxWithZeroWhiteningIsDes() {
    byte[] pt = Hex.decode("0123456789abcdef");
    assertArrayEquals(run("DES/ECB/NoPad", 1, secret("133457799bbcdff1"), null, pt),
        run("DESX/ECB/NoPad", 1, secret("133457799bbcdff1" + "00".repeat(16)), null, pt));
  }

  @Test
  void rsaPkcs1OaepAndSslPaddingAgainstTheJdk() throws Exception {
    byte[] m = "session key bytes".getBytes(StandardCharsets.US_ASCII);
    byte[] c = run(module.newAsymmetricCipher("RSA/PKCS1"), 1, rsaPublic(), null, m);
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(javax.crypto.Cipher.DECRYPT_MODE, rsa().getPrivate());
    assertArrayEquals(m, jdk.doFinal(c));
    // Decryption on the module side runs with blinding set to 0 and must recover the same message
    // the JDK recovered.
    assertArrayEquals(m, run(module.newAsymmetricCipher("RSA/PKCS1"), 2, rsaPrivate(), params("blinding", 0), c));

    byte[] label = {1, 2, 3};
    javax.crypto.Cipher oaep = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
    oaep.init(javax.crypto.Cipher.ENCRYPT_MODE, rsa().getPublic(), new OAEPParameterSpec("SHA-256", "MGF1",
        MGF1ParameterSpec.SHA256, new PSource.PSpecified(label)));
    Cipher mo = module.newAsymmetricCipher("RSA/OAEP/SHA256/MGF1/SHA256");
    // OAEP uses SHA-256 for both the hash and MGF1 with a 3-byte label. The label must be passed
    // as pSpecified on each side, for both JDK-made and module-made ciphertext.
    assertArrayEquals(m, run(mo, 2, rsaPrivate(), params("pSpecified", label), oaep.doFinal(m)));
    assertArrayEquals(m, run(mo, 2, rsaPrivate(), params("pSpecified", label),
        run(mo, 1, rsaPublic(), params("pSpecified", label), m)));
    // Without pSpecified the default empty label hashes differently, so OAEP decoding fails.
    assertThrows(BadPaddingException.class, () -> run(mo, 2, rsaPrivate(), null, oaep.doFinal(m)));

    Cipher ssl = module.newAsymmetricCipher("RSA/PKCS1BlockSSLPad");
    byte[] sc = run(ssl, 1, rsaPublic(), null, m);
    javax.crypto.Cipher raw = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding");
    raw.init(javax.crypto.Cipher.DECRYPT_MODE, rsa().getPrivate());
    byte[] em = raw.doFinal(sc);
    // Raw decryption exposes the padded block: its last m.length + 9 bytes must be eight 0x03
    // bytes, the zero separator, then m. A plain PKCS#1 decoder such as the JDK's still accepts
    // this, while the SSL decoder refuses ordinary PKCS#1 ciphertext.
    assertEquals("0303030303030303" + "00" + Hex.toHexString(m), Hex.toHexString(em, em.length - m.length - 9, m.length + 9));
    assertArrayEquals(m, jdk.doFinal(sc));
    assertArrayEquals(m, run(ssl, 2, rsaPrivate(), null, sc));
    assertThrows(BadPaddingException.class, () -> run(ssl, 2, rsaPrivate(), null, c));
  }

  @Test
  void rsaKemKwsWrapsWithTheSskdfKeyAndUnwraps() throws Exception {
    byte[] key = Hex.decode("00112233445566778899aabbccddeeff0011223344");
    byte[] info = "other info".getBytes(StandardCharsets.US_ASCII);
    Cipher kem = module.newAsymmetricCipher("RSA/KEMKWS/SSKDF/SHA256/AESKeyWrapRFC5649");
    byte[] out = run(kem, 1, rsaPublic(), params("keyBits", 256, "info", info), key);
    // The output is the 256-byte RSA encryption of a value z followed by the wrapped key. RFC 5649
    // pads the 21-byte key to 24 and adds an 8-byte block, giving 32, so 288 in all.
    assertEquals(256 + 32, out.length);

    RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsa().getPrivate();
    // Recovers z with the JDK private exponent, then derives a 32-byte KEK with the SHA-256
    // concatenation KDF over z and the same info. The KEK must unwrap the tail exactly as the
    // module does.
    BigInteger z = new BigInteger(1, Arrays.copyOf(out, 256)).modPow(priv.getPrivateExponent(), priv.getModulus());
    byte[] zb = Util.bytes(z, 256);
    ConcatenationKDFGenerator kdf = new ConcatenationKDFGenerator(new SHA256Digest());
    kdf.init(new KDFParameters(zb, info));
    byte[] kek = new byte[32];
    kdf.generateBytes(kek, 0, 32);
    RFC5649WrapEngine unwrap = new RFC5649WrapEngine(AESEngine.newInstance());
    unwrap.init(false, new KeyParameter(kek));
    assertArrayEquals(key, unwrap.unwrap(out, 256, 32));
    assertArrayEquals(key, run(kem, 2, rsaPrivate(), params("keyBits", 256, "info", info), out));

    Cipher ccm = module.newAsymmetricCipher("RSA/KEMKWS/SSKDF/SHA1/AES/CCM/NoPad");
    ccm.init(1, rsaPublic(), params("macLen", 8), null);
    ccm.updateAAD(info, 0, info.length);
    byte[] ct = new byte[ccm.getOutputSize(key.length)];
    ct = Arrays.copyOf(ct, ccm.doFinal(key, 0, key.length, ct, 0));
    // With CCM instead of a key wrap, the output is the 256-byte RSA part, 21 ciphertext bytes and
    // an 8-byte tag from macLen 8: 285 bytes.
    assertEquals(256 + key.length + 8, ct.length);
    ccm.init(2, rsaPrivate(), params("macLen", 8), null);
    // The same info goes in again as associated data after the second init, or the tag would not
    // verify.
    ccm.updateAAD(info, 0, info.length);
    byte[] back = new byte[ccm.getOutputSize(ct.length)];
    assertArrayEquals(key, Arrays.copyOf(back, ccm.doFinal(ct, 0, ct.length, back, 0)));
    // KEM encryption needs the public key, so a private key is refused at init.
    assertThrows(InvalidKeyException.class, () -> kem.init(1, rsaPrivate(), null, null));
  }
}
