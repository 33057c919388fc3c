/*
 * Creates secret-key generators by name: newKeyGenerator hands "SSS" to Sss, any name in NAMES to
 * Gen, and rejects the rest. Gen fills a key of the requested size from the caller's random source
 * and redraws DES-family keys until each DES part passes. For Poly1305 it instead derives the key
 * from the ChaCha20 secret and nonce that initialize stored. Sss needs initialize before generate;
 * it hides 0x01 || secret as the constant term of a random polynomial modulo a fresh prime and
 * returns the polynomial's values as shares. recoverShamir interpolates those shares back and
 * checks the prefix and the optional digest.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Secret key generators: AES, DES, DESede, DESX, RC2, RC4, RC5, ChaCha20, CMAC, HMAC, Poly1305 (its one-time
 * key from the ChaCha20 key "secret" and "nonce", RFC 8439 2.6) and SSS (Shamir secret sharing over a prime
 * field, with recoverShamir to join the shares).
 */
final class KeyGenerators {
  /**
   * Matching is exact and case-sensitive, since List.contains uses String.equals, so "aes" is
   * rejected.
   */
  private static final List<String> NAMES = Arrays.asList("AES", "DES", "DESede", "DESX", "RC2", "RC4", "RC5",
      "ChaCha20", "Poly1305", "CMAC", "HMAC");

  private KeyGenerators() {
  }

  static KeyGenerator newKeyGenerator(String name) {
    if ("SSS".equals(name)) {
      return new Sss();
    }
    if (!NAMES.contains(name)) {
      throw new NoSuchAlgorithmException("Unknown key generator " + name);
    }
    return new Gen(name);
  }

  /** Random keys of the requested size; DES keys get odd parity and no weak or repeated parts. */
  static final class Gen implements KeyGenerator {
    private final String alg;
    private byte[] secret;
    private byte[] nonce;

    Gen(String alg) {
      this.alg = alg;
    }

    @Override
    public void initialize(AlgInputParams params) {
      if ("Poly1305".equals(alg)) {
        secret = Util.copy(Util.getBytes(params, "secret"));
        nonce = Util.copy(Util.getBytes(params, "nonce"));
        // The nonce length picks the engine in generate: 12 bytes selects the RFC 8439 ChaCha with
        // a 96-bit nonce, 8 bytes the original ChaCha with a 64-bit nonce.
        if (secret == null || secret.length != 32 || nonce == null || (nonce.length != 12 && nonce.length != 8)) {
          throw new InvalidAlgorithmParameterException("Poly1305 needs a 32-byte secret and an 8 or 12-byte nonce");
        }
      }
    }

    @Override
    public SecretKey generate(int keyBits, SecureRandom random) {
      if ("Poly1305".equals(alg)) {
        // Poly1305 ignores keyBits and random; a null secret means initialize was not given
        // Poly1305 parameters or clearSensitiveData ran since.
        if (secret == null) {
          throw new InvalidAlgorithmParameterException("Poly1305 key generator needs a secret and nonce");
        }
        StreamCipher c = nonce.length == 12 ? new ChaCha7539Engine() : new ChaChaEngine();
        c.init(true, new ParametersWithIV(new KeyParameter(secret), nonce));
        byte[] key = new byte[32];
        // Encrypting 32 zero bytes in place leaves the first 32 keystream bytes of block 0 in key.
        c.processBytes(key, 0, 32, key, 0);
        return new Keys.Secret(alg, key);
      }
      // DES sizes count parity bits: 64 is one DES key, DESede 128 or 192 is two or three, and
      // DESX 192 is one DES key plus 16 whitening bytes. RC2, RC4, RC5, CMAC and HMAC take any
      // non-negative size, so 0 gives an empty key.
      boolean ok = "AES".equals(alg) ? keyBits == 128 || keyBits == 192 || keyBits == 256
          : "DES".equals(alg) ? keyBits == 64 : "DESede".equals(alg) ? keyBits == 64 || keyBits == 128
          || keyBits == 192 : "DESX".equals(alg) ? keyBits == 192 : "ChaCha20".equals(alg) ? keyBits == 256
          : keyBits >= 0;
      if (!ok) {
        throw new InvalidAlgorithmParameterException(alg + " keys of " + keyBits + " bits are not supported");
      }
      // Sizes round up to whole bytes, e.g. 100 bits gives 13 bytes.
      byte[] key = new byte[(keyBits + 7) / 8];
      do {
        random.nextBytes(key);
      } while (alg.startsWith("DES") && !goodDes(key, "DESX".equals(alg) ? 8 : key.length));
      return new Keys.Secret(alg, key);
    }

    /** Sets odd parity on the first len bytes; true when no 8-byte part is weak or repeated. */
    private static boolean goodDes(byte[] key, int len) {
      // Parts are compared by value, so a DESede key with two equal parts is redrawn.
      Set<BigInteger> parts = new HashSet<>();
      for (int i = 0; i < len; i += 8) {
        byte[] part = Arrays.copyOfRange(key, i, i + 8);
        // Parity is set in place before the weak-key test, so the test sees the bytes the key
        // keeps.
        DESParameters.setOddParity(part);
        System.arraycopy(part, 0, key, i, 8);
        if (DESParameters.isWeakKey(part, 0) || !parts.add(new BigInteger(part))) {
          return false;
        }
      }
      return true;
    }

    @Override
    public void clearSensitiveData() {
      Util.wipe(secret);
      Util.wipe(nonce);
      secret = nonce = null;
    }
  }

  /**
   * Splits "secret" into one share per x value in "xData" so that any "keyThreshold" shares rebuild it. The key
   * size is the size in bits of the random prime modulus. The secret is held as the integer 0x01 || secret, so
   * leading zero bytes survive; "digest" names the digest kept to check the rebuilt secret.
   */
  static final class Sss implements KeyGenerator {
    private int threshold;
    private byte[] secret;
    private byte[][] xData;
    private String digest;

    @Override
    public void initialize(AlgInputParams params) {
      Integer t = Util.get(params, "keyThreshold", Integer.class);
      byte[] s = Util.getBytes(params, "secret");
      byte[][] x = Util.get(params, "xData", byte[][].class);
      String d = Util.get(params, "digest", String.class);
      // The threshold may be below the number of x values, e.g. 2 of 5, but not above it.
      if (t == null || s == null || x == null || t < 1 || t > x.length) {
        throw new InvalidAlgorithmParameterException("SSS needs a secret, x values and a threshold of 1 to "
            + "the number of x values");
      }
      if (d != null) {
        // The looked-up digest is discarded; the lookup just happens here, at initialization,
        // rather than first in generate.
        Digests.bc(d);
      }
      threshold = t;
      secret = s.clone();
      xData = x.clone();
      digest = d;
    }

    @Override
    public SecretKey generate(int keyBits, SecureRandom random) {
      if (secret == null) {
        throw new InvalidAlgorithmParameterException("SSS key generator has not been initialized");
      }
      // Example: secret {0x00, 0x2A} becomes 01 00 2A, so v = 65578; without the 0x01 the leading
      // zero byte would be lost.
      byte[] prefixed = new byte[secret.length + 1];
      prefixed[0] = 1;
      System.arraycopy(secret, 0, prefixed, 1, secret.length);
      BigInteger v = new BigInteger(1, prefixed);
      Util.wipe(prefixed);
      // probablePrime returns exactly keyBits bits, so p >= 2^(keyBits-1) and any shorter v is
      // below p. A 16-byte secret gives a 129-bit v, so keyBits must be at least 130.
      if (v.bitLength() >= keyBits) {
        throw new InvalidAlgorithmParameterException("Secret too long for a " + keyBits + "-bit modulus");
      }
      java.security.SecureRandom jr = Randoms.toJava(random);
      BigInteger p = BigInteger.probablePrime(keyBits, jr);
      BigInteger[] coeff = new BigInteger[threshold];
      coeff[0] = v;
      for (int i = 1; i < threshold; i++) {
        // Drawing 64 bits beyond p before reducing keeps each coefficient near uniform in [0, p).
        coeff[i] = new BigInteger(keyBits + 64, jr).mod(p);
      }
      byte[][] yData = new byte[xData.length][];
      Set<BigInteger> seen = new HashSet<>();
      for (int i = 0; i < xData.length; i++) {
        // x is taken mod p, so inputs congruent mod p count as duplicates and p itself as zero;
        // zero is refused because f(0) is the secret.
        BigInteger x = new BigInteger(1, xData[i]).mod(p);
        if (x.signum() == 0 || !seen.add(x)) {
          throw new InvalidAlgorithmParameterException("x values must be distinct and non-zero");
        }
        BigInteger y = BigInteger.ZERO;
        for (int j = threshold - 1; j >= 0; j--) {
          // Horner evaluation: for threshold 3, y = ((c2 x + c1) x + c0) mod p.
          y = y.multiply(x).add(coeff[j]).mod(p);
        }
        yData[i] = Util.bytes(y);
      }
      Params.Input shared = new Params.Input();
      shared.set("modulus", Util.bytes(p));
      shared.set("yData", yData);
      shared.set("digestData", digest == null ? null : Digests.hash(digest, secret));
      return new Keys.Shared("SSS", secret.clone(), shared);
    }

    @Override
    public void clearSensitiveData() {
      Util.wipe(secret);
      secret = null;
      xData = null;
    }
  }

  /** Rebuilds an SSS secret by Lagrange interpolation at 0 over the given shares. */
  static SecretKey recoverShamir(byte[] modulus, byte[][] xs, byte[][] ys, String digest, byte[] digestData) {
    if (modulus == null || xs == null || ys == null || xs.length != ys.length || xs.length == 0) {
      throw new InvalidKeyException("SSS recovery needs a modulus and matching x and y values");
    }
    BigInteger p = new BigInteger(1, modulus);
    BigInteger s = BigInteger.ZERO;
    try {
      for (int i = 0; i < xs.length; i++) {
        BigInteger xi = new BigInteger(1, xs[i]);
        BigInteger num = BigInteger.ONE;
        BigInteger den = BigInteger.ONE;
        // num and den build the Lagrange value l_i(0) = product of x_j / (x_j - x_i). With p = 7
        // and x = 1, 2: l_1(0) = 2 and l_2(0) = 1/(1 - 2) = 6, so s = 2 f(1) + 6 f(2) mod 7.
        for (int j = 0; j < xs.length; j++) {
          if (j != i) {
            BigInteger xj = new BigInteger(1, xs[j]);
            num = num.multiply(xj).mod(p);
            den = den.multiply(xj.subtract(xi)).mod(p);
          }
        }
        // modInverse throws ArithmeticException when den is 0 mod p, i.e. two x values are
        // congruent mod p.
        s = s.add(new BigInteger(1, ys[i]).multiply(num).multiply(den.modInverse(p))).mod(p);
      }
    } catch (ArithmeticException e) {
      throw new InvalidKeyException("SSS shares have repeated x values");
    }
    byte[] b = Util.bytes(s);
    // The first byte must be the 0x01 that Sss.generate prefixed; fewer shares than the threshold
    // usually fail here.
    if (b[0] != 1) {
      throw new CryptoException("SSS shares do not rebuild a secret");
    }
    byte[] secret = Arrays.copyOfRange(b, 1, b.length);
    Util.wipe(b);
    if (digest != null && digestData != null && !Arrays.equals(Digests.hash(digest, secret), digestData)) {
      throw new CryptoException("SSS secret does not match its digest");
    }
    return new Keys.Secret("SSS", secret);
  }
}
