/*
 * Provides RSA encryption with several paddings and the RSA-KEM-KWS key transport on top of
 * bcprov. rsaKey turns module RSA keys or other RSA keys into bcprov parameters, and core picks a
 * blinded or plain RSA primitive. Each engine's start() returns a Ciphers.Whole that handles the
 * entire input in one call. Rsa wraps the primitive in PKCS#1, OAEP or its own SSL-marked padding.
 * Kem encrypts a random integer with the public exponent and hands it to dem, which derives an AES
 * key with SSKDF and runs a key wrap or CCM over the data.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/** RSA encryption ("RSA/PKCS1", "RSA/NoPad", "RSA/PKCS1BlockSSLPad", "RSA/OAEP/<d>/MGF1/<d>") and RSA-KEM-KWS. */
final class RsaCiphers {
  private RsaCiphers() {
  }

  /** The bcprov form of a module RSA key or of another module's RSA key. */
  static RSAKeyParameters rsaKey(Key key) {
    // Module keys are converted by AsymmetricEngines.bc; other RSA keys are rebuilt from their
    // BigNum components.
    if (key instanceof Keys.RsaPublic || key instanceof Keys.RsaPrivate) {
      return (RSAKeyParameters) AsymmetricEngines.bc(key);
    } else if (key instanceof RSAPublicKey) {
      RSAPublicKey k = (RSAPublicKey) key;
      return new RSAKeyParameters(false, big(k.getN()), big(k.getE()));
    } else if (key instanceof RSAPrivateKey) {
      RSAPrivateKey k = (RSAPrivateKey) key;
      // The CRT form needs the CRT components and the public exponent; otherwise only n and d are
      // used.
      return k.hasCRTInfo() && k.getE() != null
          ? new RSAPrivateCrtKeyParameters(big(k.getN()), big(k.getE()), big(k.getD()), big(k.getP()),
              big(k.getQ()), big(k.getExpP()), big(k.getExpQ()), big(k.getCoeff()))
          : new RSAKeyParameters(true, big(k.getN()), big(k.getD()));
    }
    throw new InvalidKeyException("An RSA key is required");
  }

  private static BigInteger big(BigNum b) {
    // A missing component rejects the key rather than producing a partial parameter set.
    if (b == null) {
      throw new InvalidKeyException("Incomplete RSA key");
    }
    // Reads the octet string as an unsigned big-endian integer.
    return new BigInteger(1, b.toOctetString());
  }

  /** The raw RSA primitive, blinded unless "blinding" is 0. */
  private static AsymmetricBlockCipher core(Ciphers.Engine e) {
    // A missing blinding parameter defaults to 1, so blinding is on.
    return Util.getInt(e.params, "blinding", 1) != 0 ? new RSABlindedEngine() : new RSAEngine();
  }

  private static int modLen(RSAKeyParameters k) {
    // The modulus length in bytes, rounded up: a 2047-bit modulus gives 256.
    return (k.getModulus().bitLength() + 7) / 8;
  }

  /** RSA with a padding; the whole input is one block, processed in doFinal. */
  static final class Rsa extends Ciphers.Engine {
    private final String pad;
    private final String digest;
    private final String mgfDigest;
    private int maxIn;

    Rsa(JcmModule module, String name, String[] p) {
      super(module, name);
      // p[1] names the padding; p[0] is not examined.
      String pd = p.length > 1 ? p[1] : "";
      // OAEP is accepted as OAEP with two or five parts (p[3] MGF1), or as OAEPPadding with two
      // parts. The other paddings need exactly two parts.
      boolean oaep = pd.equals("OAEP") && (p.length == 2 || p.length == 5 && p[3].equals("MGF1"))
          || pd.equals("OAEPPadding") && p.length == 2;
      if (!oaep && (p.length != 2 || !pd.matches("PKCS1|PKCS1Padding|NoPad|NoPadding|PKCS1BlockSSLPad"))) {
        throw new NoSuchAlgorithmException("Unknown cipher " + name);
      }
      // Normalizes the name: NoPadding becomes NoPad, PKCS1Padding becomes PKCS1, and
      // PKCS1BlockSSLPad keeps its name.
      pad = oaep ? "OAEP" : pd.startsWith("No") ? "NoPad" : pd.startsWith("PKCS1Block") ? pd : "PKCS1";
      // Both OAEP digests default to SHA1 unless the five-part form names them.
      digest = p.length == 5 ? p[2] : "SHA1";
      mgfDigest = p.length == 5 ? p[4] : "SHA1";
      // The results are discarded; these lookups check the digest names when the engine is built.
      Digests.bc(digest);
      Digests.bc(mgfDigest);
    }

    @Override
    Object toKey(Key key) {
      return rsaKey(key);
    }

    @Override
    Ciphers.Proc start() {
      RSAKeyParameters k = (RSAKeyParameters) key;
      int len = modLen(k);
      AsymmetricBlockCipher c = core(this);
      switch (pad) {
        case "PKCS1":
          c = new PKCS1Encoding(c);
          // PKCS#1 v1.5 needs 11 bytes of overhead, so a 256-byte modulus allows 245 input bytes.
          maxIn = len - 11;
          break;
        case "OAEP":
          // The optional pSpecified parameter becomes the OAEP encoding parameters.
          c = new OAEPEncoding(c, Digests.bc(digest), Digests.bc(mgfDigest), Util.getBytes(params, "pSpecified"));
          // OAEP overhead is two digest lengths plus 2: with SHA1 and a 256-byte modulus, 256 - 40
          // - 2 = 214 bytes.
          maxIn = len - 2 * Digests.bc(digest).getDigestSize() - 2;
          break;
        default:
          // This branch covers NoPad and PKCS1BlockSSLPad. Both keep the raw primitive, and the
          // SSL form pads itself in sslPad.
          maxIn = pad.equals("NoPad") ? len : len - 11;
      }
      // Decryption accepts up to one block of modulus length.
      if (!enc) {
        maxIn = len;
      }
      AsymmetricBlockCipher cipher = c;
      // The module random is adapted for bcprov and supplies the randomness for blinding and
      // padding.
      cipher.init(enc, new ParametersWithRandom(k, Randoms.toJava(random())));
      // Copied to a local so the lambda keeps this start's limit, even if a later start() changes
      // the field.
      int max = maxIn;
      return new Ciphers.Whole((in, aad) -> {
        if (in.length > max) {
          throw new DataLengthException("Input too long for RSA");
        }
        if (pad.equals("PKCS1BlockSSLPad")) {
          // The SSL form builds a full len-byte block and runs the raw primitive on it. Decryption
          // strips the padding from the len-byte result.
          return enc ? cipher.processBlock(sslPad(in, len), 0, len) : sslUnpad(raw(cipher, in, len));
        }
        // For NoPad decryption, raw() returns the result as exactly len bytes, leading zeros
        // included. Every other case goes straight through the cipher.
        return pad.equals("NoPad") && !enc ? raw(cipher, in, len) : cipher.processBlock(in, 0, in.length);
      }, n -> n > max ? -1 : len, false);
    }

    /** The primitive's result as exactly len bytes. */
    private static byte[] raw(AsymmetricBlockCipher c, byte[] in, int len) throws InvalidCipherTextException {
      return Util.bytes(new BigInteger(1, c.processBlock(in, 0, in.length)), len);
    }

    /** PKCS#1 v1.5 type 2 with the SSL rollback marker: the last 8 padding bytes are 0x03. */
    private byte[] sslPad(byte[] m, int len) {
      // The layout is 0x00, 0x02, nonzero random bytes, eight 0x03 bytes, 0x00, then the message.
      // With len 128 and a 16-byte message, sep is 111: random bytes fill 2..102, the 0x03 bytes
      // fill 103..110, and the message fills 112..127.
      byte[] em = new byte[len];
      em[1] = 2;
      int sep = len - m.length - 1;
      // sep - 10 is not negative because encryption limits the message to len - 11 bytes.
      byte[] ps = new byte[sep - 10];
      random().nextBytes(ps);
      for (int i = 0; i < ps.length; i++) {
        byte[] one = new byte[1];
        // Zero bytes are redrawn one at a time, since a zero would end the padding early.
        while (ps[i] == 0) {
          random().nextBytes(one);
          ps[i] = one[0];
        }
      }
      System.arraycopy(ps, 0, em, 2, ps.length);
      java.util.Arrays.fill(em, sep - 8, sep, (byte) 3);
      System.arraycopy(m, 0, em, sep + 1, m.length);
      return em;
    }

    private static byte[] sslUnpad(byte[] em) throws InvalidCipherTextException {
      int sep = 2;
      // The first zero after the two header bytes is the separator.
      while (sep < em.length && em[sep] != 0) {
        sep++;
      }
      // Requires the 0x00 0x02 header, at least 8 padding bytes (sep >= 10) and a separator before
      // the end.
      boolean ok = em[0] == 0 && em[1] == 2 && sep >= 10 && sep < em.length;
      for (int i = sep - 8; ok && i < sep; i++) {
        ok = em[i] == 3;
      }
      if (!ok) {
        throw new InvalidCipherTextException("Bad PKCS#1 SSL block");
      }
      return java.util.Arrays.copyOfRange(em, sep + 1, em.length);
    }

    @Override
    public int getMaxInputLen() {
      // 0 before a key is set; otherwise the limit set by the last start().
      return key == null ? 0 : maxIn;
    }
  }

  /**
   * RSA-KEM-KWS (RFC 5990): a random z below n is sent as z^e mod n, SSKDF(z, "info") gives a "keyBits" key
   * that wraps the input with the named key wrap ("AESKeyWrapRFC3394", "AESKeyWrapRFC5649" or AES/CCM with
   * "macLen", "nonce" and AAD); the output is C || wrapped key.
   */
  static final class Kem extends Ciphers.Engine {
    /** The CCM nonce when none is given: the key-encryption key is used only once. */
    private static final byte[] DEFAULT_NONCE = new byte[12];
    private final String digest;
    private final String wrap;
    private final boolean ccm;

    Kem(JcmModule module, String name, String digest, String wrap) {
      super(module, name);
      Digests.bc(digest);
      // Both AES/CCM spellings select CCM. Any other wrap must be one of the two AES key wrap
      // names.
      ccm = wrap.equals("AES/CCM/NoPad") || wrap.equals("AES/CCM");
      if (!ccm && !wrap.equals("AESKeyWrapRFC3394") && !wrap.equals("AESKeyWrapRFC5649")) {
        throw new NoSuchAlgorithmException("Unknown cipher " + name);
      }
      this.digest = digest;
      this.wrap = wrap;
    }

    @Override
    Object toKey(Key key) {
      RSAKeyParameters k = rsaKey(key);
      // Encryption needs a public key and decryption a private one; isPrivate equal to enc is the
      // mismatch.
      if (k.isPrivate() == enc) {
        throw new InvalidKeyException(enc ? "A public key is required to encrypt" : "A private key is required");
      }
      return k;
    }

    @Override
    Ciphers.Proc start() {
      RSAKeyParameters k = (RSAKeyParameters) key;
      int len = modLen(k);
      // The size of the derived key-encryption key, 128 bits by default.
      int keyBits = Util.getInt(params, "keyBits", 128);
      if (keyBits != 128 && keyBits != 192 && keyBits != 256) {
        throw new InvalidAlgorithmParameterException("keyBits must be 128, 192 or 256");
      }
      // The CCM tag length in bytes, 16 by default, used in the output-size estimate.
      int tag = Util.getInt(params, "macLen", 16);
      AsymmetricBlockCipher rsa = core(this);
      // The primitive is set up for decryption only; encryption computes modPow directly.
      rsa.init(false, new ParametersWithRandom(k, Randoms.toJava(random())));
      return new Ciphers.Whole((in, aad) -> {
        if (enc) {
          // z is uniform in [0, n-1]. C is z^e mod n as exactly len bytes. z, also as len bytes,
          // is the KDF secret.
          BigInteger z = BigIntegers.createRandomInRange(BigInteger.ZERO, k.getModulus().subtract(BigInteger.ONE),
              Randoms.toJava(random()));
          byte[] c = Util.bytes(z.modPow(k.getExponent(), k.getModulus()), len);
          return Arrays.concatenate(c, dem(Util.bytes(z, len), in, aad, keyBits));
        }
        // The first len bytes are C and the rest is the wrapped data.
        if (in.length < len) {
          throw new DataLengthException("Input shorter than the RSA modulus");
        }
        byte[] z = Util.bytes(new BigInteger(1, rsa.processBlock(in, 0, len)), len);
        return dem(z, Arrays.copyOfRange(in, len, in.length), aad, keyBits);
      }, n -> enc ? len + (ccm ? n + tag : SymmCiphers.Wrap.wrapSize(true, wrap.endsWith("5649"), n))
          : Math.max(0, n - len - (ccm ? tag : 8)), ccm);
    }

    /** Derives the key-encryption key from z and wraps or unwraps data with it. */
    private byte[] dem(byte[] z, byte[] data, byte[] aad, int keyBits) {
      // Derives a keyBits key from z with SSKDF over the named digest, using info or an empty
      // array when info is absent. A fresh wrap or CCM engine then runs over the data in the
      // direction given by enc.
      byte[] info = Util.getBytes(params, "info");
      byte[] kek = Keys.secretBytes(Kdfs.newKdf("SSKDF/" + digest).generate(new Keys.Secret("SSKDF", z),
          Ciphers.with(null, "keyBits", keyBits, "info", info == null ? new byte[0] : info)));
      Ciphers.Engine w = ccm ? new SymmCiphers.Block(module, "AES/CCM/NoPad", "AES", "CCM", "NoPad")
          : new SymmCiphers.Wrap(module, wrap);
      byte[] nonce = Util.getBytes(params, "nonce");
      try {
        // For CCM, a nonce parameter is added to params, with DEFAULT_NONCE when none is given.
        // The key wraps get no parameters.
        w.init(enc ? 1 : 2, new Keys.Secret("AES", kek),
            ccm ? Ciphers.with(params, "nonce", nonce == null ? DEFAULT_NONCE : nonce) : null, rnd);
        // Only non-empty AAD is passed on.
        if (aad != null && aad.length > 0) {
          w.updateAAD(aad, 0, aad.length);
        }
        // The buffer is sized by getOutputSize and trimmed to the count doFinal reports.
        byte[] out = new byte[w.getOutputSize(data.length)];
        return Arrays.copyOf(out, w.doFinal(data, 0, data.length, out, 0));
      } finally {
        // The wrap engine, the derived key and z are cleared even when wrapping or unwrapping
        // throws.
        w.clearSensitiveData();
        Util.wipe(kek);
        Util.wipe(z);
      }
    }
  }
}
