package com.rsa.crypto.jcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** The Java module as ModuleRegistry hands it out, checked against published vectors. */
class JcmModuleTest {
  private final CryptoModule module = ModuleRegistry.getModule(GlobalFipsContext.getCurrent());
  private final KeyBuilder kb = module.getKeyBuilder();

  private AlgInputParams params(Object... kv) {
    AlgInputParams p = module.newAlgInputParams();
    for (int i = 0; i < kv.length; i += 2) {
      p.set((String) kv[i], kv[i + 1]);
    }
    return p;
  }

  private static byte[] fill(int len, int v) {
    byte[] b = new byte[len];
    Arrays.fill(b, (byte) v);
    return b;
  }

  private String digest(String alg, String msg) {
    MessageDigest d = module.newMessageDigest(alg);
    byte[] m = msg.getBytes(StandardCharsets.US_ASCII);
    d.update(m, 0, m.length);
    byte[] out = new byte[d.getDigestSize()];
    d.digest(out, 0);
    return Hex.toHexString(out);
  }

  private String kdf(String alg, com.rsa.crypto.Key key, AlgInputParams p) {
    KDF k = module.newKDF(alg);
    return Hex.toHexString(k.generate(key, p).getKeyData());
  }

  @Test
  void digestsOfAbc() {
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", digest("SHA256", "abc"));
    assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", digest("SHA3-256", "abc"));
    assertThrows(NoSuchAlgorithmException.class, () -> module.newMessageDigest("SHA999"));
  }

  @Test
  void hmacRfc4231Case1AndCloneMidStream() {
    MAC mac = module.newMAC("HMAC/SHA256");
    mac.init(kb.newSecretKey(fill(20, 0x0b), 0, 20), null);
    byte[] m = "Hi There".getBytes(StandardCharsets.US_ASCII);
    mac.update(m, 0, 4);
    MAC copy = (MAC) mac.clone();
    mac.update(m, 4, 4);
    copy.update(m, 4, 4);
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    mac.computeMac(a, 0);
    copy.computeMac(b, 0);
    assertEquals("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7", Hex.toHexString(a));
    assertArrayEquals(a, b);
  }

  @Test
  void cmacAndPoly1305KeyVectors() {
    MAC cmac = module.newMAC("CMAC");
    cmac.init(kb.newSecretKey(Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"), 0, 16, "AES"), null);
    byte[] out = new byte[16];
    cmac.computeMac(out, 0);
    assertEquals("bb1d6929e95937287fa37d129b756746", Hex.toHexString(out));
    KeyGenerator g = module.newKeyGenerator("Poly1305");
    g.initialize(params("secret", Hex.decode("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f"),
        "nonce", Hex.decode("000000000001020304050607")));
    assertEquals("8ad5a08b905f81cc815040274ab29471a833b637e3fd0da508dbb8e2fdd1a646",
        Hex.toHexString(g.generate(256, module.newSecureRandom("CTRDRBG/128")).getKeyData()));
  }

  @Test
  void kdfVectors() {
    assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", kdf("PBKDF2/SHA1",
        kb.newPasswordKey("password".toCharArray(), 0, 8),
        params("salt", "salt".getBytes(StandardCharsets.US_ASCII), "iterCount", 2, "keyBits", 160,
            "passwordCharset", "US-ASCII")));
    assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865",
        kdf("HKDF/HMAC/SHA256", kb.newSecretKey(fill(22, 0x0b), 0, 22),
            params("salt", Hex.decode("000102030405060708090a0b0c"), "info", Hex.decode("f0f1f2f3f4f5f6f7f8f9"),
                "keyBits", 42 * 8, "expand", false)));
    assertEquals("e3f229ba727be17b8d122620557cd453", kdf("TLS12/SHA256",
        kb.newSecretKey(Hex.decode("9bbe436ba940f017b17652849a71db35"), 0, 16),
        params("label", "test label".getBytes(StandardCharsets.US_ASCII),
            "seed", Hex.decode("a0ba9f936cda311827a6f796ffd5198c"), "keyBits", 128)));
    // OpenSSL: enc -des-ede3-cbc -md md5 -S 0000000000000000 -pass pass:pw -P
    assertEquals("023a20c846a7141dd074b1b6380ca85b89de52931230368f", kdf("PEMKDF/MD5",
        kb.newPasswordKey("pw".toCharArray(), 0, 2), params("salt", new byte[8], "keyBits", 192)));
    assertThrows(NoSuchAlgorithmException.class, () -> module.newKDF("HKDF/SHA256"));
  }

  @Test
  void randomGenerators() {
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    module.newSecureRandom("CTRDRBG/128").nextBytes(a);
    module.newSecureRandom("CTRDRBG/128").nextBytes(b);
    assertFalse(Arrays.equals(a, b));
    for (String bad : new String[] {"CTRDRBG/100", "HMACDRBG/256/SHA1", "NOPE"}) {
      assertThrows(NoSuchAlgorithmException.class, () -> module.newSecureRandom(bad));
    }
    for (String alg : new String[] {"HMACDRBG/256/SHA256", "HASHDRBG/192/SHA224", "FIPS186Random"}) {
      SecureRandom r = module.newSecureRandom(alg);
      r.selfTest();
      r.setSeed(a);
      r.nextBytes(new byte[5000]);
    }
  }

  @Test
  void shamirSplitRecoversFromAnyThreeOfFive() {
    byte[] secret = Hex.decode("00000102030405060708090a0b0c0d0e0f");
    byte[][] xs = {{1}, {2}, {3}, {4}, {5}};
    KeyGenerator g = module.newKeyGenerator("SSS");
    g.initialize(params("keyThreshold", 3, "secret", secret, "xData", xs, "digest", "SHA256"));
    AlgInputParams shared = (AlgInputParams) ((SharedSecretKey) g.generate(256,
        module.newSecureRandom("CTRDRBG/128"))).getSharedParams();
    byte[] modulus = (byte[]) shared.get("modulus");
    byte[][] ys = (byte[][]) shared.get("yData");
    byte[] check = (byte[]) shared.get("digestData");
    for (int i = 0; i < 5; i++) {
      for (int j = i + 1; j < 5; j++) {
        for (int k = j + 1; k < 5; k++) {
          assertArrayEquals(secret, kb.recoverShamirSecretKey(modulus, new byte[][] {xs[i], xs[j], xs[k]},
              new byte[][] {ys[i], ys[j], ys[k]}, "SHA256", check).getKeyData());
        }
      }
    }
    assertThrows(CryptoException.class, () -> kb.recoverShamirSecretKey(modulus, new byte[][] {xs[0], xs[1]},
        new byte[][] {ys[0], ys[1]}, "SHA256", check));
  }
}
