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
import com.rsa.crypto.SymmCipher;
import com.rsa.cryptoj.cmp.AlgParamsHelper;
import com.rsa.cryptoj.cmp.AuthenticatedSymmCipher;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.RSAKeyFactory;
import com.rsa.jsafe.provider.RSAPrivateKeyPEMSpec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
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
  private static KeyPair rsa;
  private final CryptoModule module = ModuleRegistry.getModule(GlobalFipsContext.getCurrent());
  private final KeyBuilder kb = module.getKeyBuilder();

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
  void aes128CbcPkcs5MatchesSp800_38aAndRoundTrips() {
    Key k = secret("2b7e151628aed2a6abf7158809cf4f3c");
    AlgInputParams p = params("iv", Hex.decode("000102030405060708090a0b0c0d0e0f"));
    byte[] pt = Hex.decode("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
        + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");
    byte[] ct = run("AES/CBC/PKCS5Pad", 1, k, p, pt);
    assertEquals(80, ct.length);
    assertEquals("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
        + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7", Hex.toHexString(ct, 0, 64));
    assertArrayEquals(pt, run("AES/CBC/PKCS5Pad", 2, k, p, ct));
    assertThrows(IllegalBlockSizeException.class, () -> run("AES/CBC/NoPad", 1, k, p, new byte[15]));
  }

  @Test
  void gcmTestCase4ThroughTheAadWrapperAndTagCheck() {
    Key k = secret("feffe9928665731c6d6a8f9467308308");
    byte[] nonce = Hex.decode("cafebabefacedbaddecaf888");
    byte[] aadAndPt = Hex.decode("feedfacedeadbeeffeedfacedeadbeefabaddad2"
        + "d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
        + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39");
    AlgInputParams p = params();
    AlgParamsHelper.setCipherParams(p, 16, 20, nonce, false);
    SymmCipher gcm = new AuthenticatedSymmCipher(module.newSymmetricCipher("AES/GCM/NoPad"));
    byte[] ct = run(gcm, 1, k, p, aadAndPt);
    assertEquals("42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e21d514b25466931c7d8f6a5a"
        + "ac84aa051ba30b396a0aac973d58e091" + "5bc94fbc3221a5db94fae95ae7121a47", Hex.toHexString(ct));
    byte[] iv = (byte[]) ((AlgInputParams) gcm.getAlgorithmParams()).get("iv");
    assertEquals("10" + "0000000000000014" + Hex.toHexString(nonce), Hex.toHexString(iv));

    byte[] ctWithAad = new byte[20 + ct.length];
    System.arraycopy(aadAndPt, 0, ctWithAad, 0, 20);
    System.arraycopy(ct, 0, ctWithAad, 20, ct.length);
    AlgInputParams d = params();
    AlgParamsHelper.setParamsFromIv(d, iv);
    assertArrayEquals(Arrays.copyOfRange(aadAndPt, 20, aadAndPt.length), run(gcm, 2, k, d, ctWithAad));
    ctWithAad[ctWithAad.length - 1] ^= 1;
    assertThrows(BadPaddingException.class, () -> run(gcm, 2, k, d, ctWithAad));
  }

  @Test
  void gcmMakesTheNonceWhenOnlyTheTagLengthIsGiven() {
    Key k = secret("feffe9928665731c6d6a8f9467308308");
    SymmCipher gcm = module.newSymmetricCipher("AES/GCM/NoPad");
    byte[] ct = run(gcm, 1, k, params("iv", new byte[] {16}), new byte[5]);
    byte[] iv = (byte[]) ((AlgInputParams) gcm.getAlgorithmParams()).get("iv");
    assertEquals(13, iv.length);
    assertArrayEquals(new byte[5], run(gcm, 2, k, params("iv", iv), ct));
    assertThrows(com.rsa.crypto.InvalidAlgorithmParameterException.class,
        () -> gcm.init(2, k, params("iv", new byte[] {16}), null));
  }

  @Test
  void ccmSp800_38cExample1TakesTheLeadingAadFromTheInput() {
    byte[] iv = Hex.decode("04" + "0000000000000008" + "0000000000000004" + "10111213141516");
    byte[] ct = run("AES/CCM/NoPad", 1, secret("404142434445464748494a4b4c4d4e4f"), params("iv", iv),
        Hex.decode("0001020304050607" + "20212223"));
    assertEquals("7162015b4dac255d", Hex.toHexString(ct));
  }

  @Test
  void aesKeyWrapMatchesRfc3394And5649() {
    Cipher kw = module.newKeyWrapCipher("AESKeyWrapRFC3394");
    Key kek = secret("000102030405060708090a0b0c0d0e0f");
    byte[] wrapped = run(kw, 1, kek, null, Hex.decode("00112233445566778899aabbccddeeff"));
    assertEquals("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5", Hex.toHexString(wrapped));
    assertEquals("00112233445566778899aabbccddeeff", Hex.toHexString(run(kw, 2, kek, null, wrapped)));
    wrapped[0] ^= 1;
    assertThrows(BadPaddingException.class, () -> run(kw, 2, kek, null, wrapped));

    Cipher kwp = module.newKeyWrapCipher("AESKeyWrapRFC5649");
    Key kek2 = secret("5840df6e29b02af1ab493b705bf16ea1ae8338f4dcc176a8");
    assertEquals("138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a",
        Hex.toHexString(run(kwp, 1, kek2, null, Hex.decode("c37b7e6492584340bed12207808941155068f738"))));
    assertEquals("afbeb0f07dfbf5419200f2ccb50bb24f", Hex.toHexString(run(kwp, 1, kek2, null, Hex.decode("466f7250617369"))));
  }

  @Test
  void wrongKeyLengthsAreRefused() {
    Key k15 = secret("000102030405060708090a0b0c0d0e");
    assertThrows(InvalidKeyException.class, () -> module.newSymmetricCipher("AES/CBC/PKCS5Pad").init(1, k15, null, null));
    assertThrows(InvalidKeyException.class, () -> module.newKeyWrapCipher("AESKeyWrapRFC3394").init(1, k15, null, null));
    assertThrows(InvalidKeyException.class, () -> module.newSymmetricCipher("AES/XTS/NoPad")
        .init(1, secret("000102030405060708090a0b0c0d0e0f"), params("iv", new byte[20]), null));
  }

  @Test
  void xtsMatchesIeee1619VectorsIncludingCiphertextStealing() {
    assertEquals("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e", Hex.toHexString(
        run("AES/XTS/NoPad", 1, secret("00".repeat(32)), params("iv", new byte[20]), new byte[32])));
    Key k = secret("fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0");
    AlgInputParams p = params("iv", Hex.decode("9a785634120000000000000000000000" + "00000000"));
    byte[] ct = run("AES/XTS/NoPad", 1, k, p, Hex.decode("000102030405060708090a0b0c0d0e0f10"));
    assertEquals("6c1625db4671522d3d7599601de7ca09ed", Hex.toHexString(ct));
    assertEquals("000102030405060708090a0b0c0d0e0f10", Hex.toHexString(run("AES/XTS/NoPad", 2, k, p, ct)));
  }

  @Test
  void bpsKeepsTheAlphabetOverChainedBlocks() {
    Key k = secret("000102030405060708090a0b0c0d0e0f");
    AlgInputParams p = params("iv", Hex.decode("0102030405060708" + "0000000a"));
    byte[] digits = new byte[130];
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
    byte[] ct = run("ChaCha20", 1, secret("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"),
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
  void pbeSchemesMatchTheJdk() throws Exception {
    char[] pw = "password".toCharArray();
    byte[] salt = Hex.decode("0102030405060708");
    byte[] pt = "a secret message".getBytes(StandardCharsets.US_ASCII);
    Key pk = kb.newPasswordKey(pw, 0, pw.length);
    String[][] cases = {{"PBE/PBES1/MD5/DES/CBC/PKCS5Pad", "PBEWithMD5AndDES"},
        {"PBE/PKCS12/SHA1/DESede/CBC/PKCS5Pad", "PBEWithSHA1AndDESede"},
        {"PBE/PBKDF2/SHA256/AES/CBC/PKCS5Pad", "PBEWithHmacSHA256AndAES_256"}};
    byte[] iv = new byte[16];
    for (String[] c : cases) {
      AlgInputParams p = params("salt", salt, "iterCount", 1000);
      if (c[0].contains("PBKDF2")) {
        p.set("keyBits", 256);
        p.set("iv", iv);
      }
      byte[] ct = run(c[0], 1, pk, p, pt);
      javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance(c[1]);
      jdk.init(javax.crypto.Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(c[1]).generateSecret(new PBEKeySpec(pw)),
          new PBEParameterSpec(salt, 1000, new IvParameterSpec(iv)));
      assertArrayEquals(pt, jdk.doFinal(ct), c[0]);
    }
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

  @Test
  void rsaKeyFactoryDecryptsAnOpenSslPemKey() throws Exception {
    RSAKeyFactory f = new RSAKeyFactory(GlobalFipsContext.getCurrent(), List.of(DeviceType.JAVA), null);
    java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) f.engineGeneratePrivate(
        new RSAPrivateKeyPEMSpec(PEM.getBytes(StandardCharsets.US_ASCII), "secret".toCharArray()));
    assertEquals("a6f08c7eeffe482ad887ad1eea1fe1222b77fd51a9aa114a663002fdfcfacfee881e24f3ef65b9d422e7a1dd226282a4"
        + "df1a1a7a1ff7b0e10ac13fefa420883d", k.getModulus().toString(16));
  }

  @Test
  void rsaPkcs1OaepAndSslPaddingAgainstTheJdk() throws Exception {
    byte[] m = "session key bytes".getBytes(StandardCharsets.US_ASCII);
    byte[] c = run(module.newAsymmetricCipher("RSA/PKCS1"), 1, rsaPublic(), null, m);
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(javax.crypto.Cipher.DECRYPT_MODE, rsa().getPrivate());
    assertArrayEquals(m, jdk.doFinal(c));
    assertArrayEquals(m, run(module.newAsymmetricCipher("RSA/PKCS1"), 2, rsaPrivate(), params("blinding", 0), c));

    byte[] label = {1, 2, 3};
    javax.crypto.Cipher oaep = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
    oaep.init(javax.crypto.Cipher.ENCRYPT_MODE, rsa().getPublic(), new OAEPParameterSpec("SHA-256", "MGF1",
        MGF1ParameterSpec.SHA256, new PSource.PSpecified(label)));
    Cipher mo = module.newAsymmetricCipher("RSA/OAEP/SHA256/MGF1/SHA256");
    assertArrayEquals(m, run(mo, 2, rsaPrivate(), params("pSpecified", label), oaep.doFinal(m)));
    assertArrayEquals(m, run(mo, 2, rsaPrivate(), params("pSpecified", label),
        run(mo, 1, rsaPublic(), params("pSpecified", label), m)));
    assertThrows(BadPaddingException.class, () -> run(mo, 2, rsaPrivate(), null, oaep.doFinal(m)));

    Cipher ssl = module.newAsymmetricCipher("RSA/PKCS1BlockSSLPad");
    byte[] sc = run(ssl, 1, rsaPublic(), null, m);
    javax.crypto.Cipher raw = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding");
    raw.init(javax.crypto.Cipher.DECRYPT_MODE, rsa().getPrivate());
    byte[] em = raw.doFinal(sc);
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
    assertEquals(256 + 32, out.length);

    RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsa().getPrivate();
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
    assertEquals(256 + key.length + 8, ct.length);
    ccm.init(2, rsaPrivate(), params("macLen", 8), null);
    ccm.updateAAD(info, 0, info.length);
    byte[] back = new byte[ccm.getOutputSize(ct.length)];
    assertArrayEquals(key, Arrays.copyOf(back, ccm.doFinal(ct, 0, ct.length, back, 0)));
    assertThrows(InvalidKeyException.class, () -> kem.init(1, rsaPrivate(), null, null));
  }

  @Test
  void eciesAes128RoundTripsOnP256AndChecksItsMac() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair kp = g.generateKeyPair();
    ECPublicKey pub = (ECPublicKey) kp.getPublic();
    com.rsa.crypto.ECParams p256 = kb.newECParams("P256");
    Key mpub = kb.newECPublicKey(b(pub.getW().getAffineX()), b(pub.getW().getAffineY()), p256);
    Key mpriv = kb.newECPrivateKey(b(((ECPrivateKey) kp.getPrivate()).getS()), p256);
    byte[] m = "twenty bytes of text".getBytes(StandardCharsets.US_ASCII);
    Cipher ecies = module.newAsymmetricCipher("ECIES/AES128");
    byte[] c = run(ecies, 1, mpub, null, m);
    assertEquals(65 + 32 + 20, c.length);
    assertArrayEquals(m, run(ecies, 2, mpriv, null, c));
    c[70] ^= 1;
    assertThrows(BadPaddingException.class, () -> run(ecies, 2, mpriv, null, c));
  }
}
