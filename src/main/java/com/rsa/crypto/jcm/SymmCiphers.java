/*
 * Builds bcprov ciphers for the module's symmetric algorithms and adapts them to Ciphers.Proc.
 * Block, Stream, Pbe and Wrap each check their name when constructed, turn a Key into raw bytes (a
 * password for Pbe) in toKey, and in start build a bcprov cipher from the inherited key, params
 * and enc. Each IV or nonce they choose is recorded in effective. The processor comes from
 * buffered, aead or stream, or from Ciphers.Whole for key wrap. Pbe derives key bytes and hands
 * them to a base Engine's begin, then takes over that engine's effective and generated values.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;
import org.bouncycastle.crypto.engines.RFC5649WrapEngine;
import org.bouncycastle.crypto.modes.AEADCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.NISTCTSBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.ISO10126d2Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RC2Parameters;
import org.bouncycastle.crypto.params.RC5Parameters;

import java.util.Arrays;

/** The symmetric ciphers: block ciphers in their modes, stream ciphers, PBE and AES key wrap. */
final class SymmCiphers {
  private SymmCiphers() {
  }

  /** A fresh engine of a block cipher; DESX is DES with input and output whitening. */
  static BlockCipher engine(String alg) {
    // Every call returns a new engine, so Block can call this once in its constructor just to
    // learn the block size and again in each start for a fresh, uninitialised engine.
    switch (alg) {
      case "AES": return AESEngine.newInstance();
      case "DES": return new DESEngine();
      case "DESede": return new DESedeEngine();
      case "DESX": return new Desx();
      case "RC2": return new RC2Engine();
      case "RC5": return new RC532Engine();
      default: throw new NoSuchAlgorithmException("Unknown cipher " + alg);
    }
  }

  /** The secret key bytes of key, copied, after a length check for alg. */
  static byte[] keyBytes(Key key, String alg) {
    byte[] k = Keys.secretBytes(key);
    int n = k.length;
    boolean ok;
    switch (alg) {
      case "AES": ok = n == 16 || n == 24 || n == 32; break;
      case "XTS": ok = n == 32 || n == 64; break;
      case "DES": ok = n == 8; break;
      case "DESede": ok = n == 16 || n == 24; break;
      case "DESX": ok = n == 24; break;
      case "ChaCha20": case "ChaCha20-Poly1305": ok = n == 32; break;
      case "RC5": ok = n <= 255; break;
      // The default branch covers RC2 (1 to 128 bytes) and any other name, such as RC4 (1 to 256
      // bytes).
      default: ok = n >= 1 && n <= (alg.equals("RC2") ? 128 : 256);
    }
    if (!ok) {
      throw new InvalidKeyException("Invalid " + alg + " key length: " + n + " bytes");
    }
    // The caller gets its own copy, so wiping or reusing the returned array leaves the array from
    // Keys.secretBytes untouched.
    return k.clone();
  }

  /** A Proc over a bcprov buffered block cipher. */
  static Ciphers.Proc buffered(BufferedBlockCipher c) {
    // The adapter only delegates; when decrypting, doFinal passes on bcprov's
    // InvalidCipherTextException, for example on bad padding.
    return new Ciphers.Proc() {
      @Override
      int update(byte[] in, int off, int len, byte[] out, int outOff) {
        return c.processBytes(in, off, len, out, outOff);
      }

      @Override
      int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
        return c.doFinal(out, outOff);
      }

      @Override
      int outputSize(int len) {
        return c.getOutputSize(len);
      }
    };
  }

  /** A Proc over an AEAD cipher; the first aadLen bytes given to update are taken as AAD (-1: none). */
  static Ciphers.Proc aead(AEADCipher c, long aadLen) {
    return new Ciphers.Proc() {
      // aadLeft counts the input bytes still to be routed to AAD; zero or -1 means all further
      // input is payload.
      long aadLeft = aadLen;

      @Override
      int update(byte[] in, int off, int len, byte[] out, int outOff) {
        // With aadLen 20 and a first update of 32 bytes, 20 bytes go to processAADBytes and 12 to
        // processBytes, leaving aadLeft at 0.
        if (aadLeft > 0) {
          int n = (int) Math.min(len, aadLeft);
          aad(in, off, n);
          off += n;
          len -= n;
        }
        return c.processBytes(in, off, len, out, outOff);
      }

      @Override
      void aad(byte[] in, int off, int len) {
        c.processAADBytes(in, off, len);
        // The count is clamped at -1. With aadLen -1, an aad call of 5 gives max(-1, -6) = -1, so
        // explicit AAD never switches on automatic routing.
        aadLeft = Math.max(-1, aadLeft - len);
      }

      @Override
      int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
        return c.doFinal(out, outOff);
      }

      @Override
      int outputSize(int len) {
        // The AEAD size is clamped so callers never see a negative output size.
        return Math.max(0, c.getOutputSize(len));
      }
    };
  }

  /** "<ALG>/<MODE>/<PAD>": ECB, CBC, CBC_CS1..3, CFB, CFB-<bits>, OFB, CTR, GCM, CCM, XTS, BPS. */
  static final class Block extends Ciphers.Engine {
    private final String cipher;
    private final String mode;
    private final String pad;
    private final int blockSize;
    private final int feedback;

    Block(JcmModule module, String name, String cipher, String mode, String pad) {
      super(module, name);
      this.cipher = cipher;
      // Building an engine here rejects an unknown cipher name early and supplies the block size,
      // for example 16 for AES and 8 for DES, RC2 and RC5.
      this.blockSize = engine(cipher).getBlockSize();
      boolean cfbBits = mode.startsWith("CFB-");
      String m = cfbBits ? "CFB" : mode;
      // The mode and padding must be known, and XTS, GCM and CCM need 16-byte blocks, which among
      // these engines only AES has.
      if (!Arrays.asList("ECB", "CBC", "CBC_CS1", "CBC_CS2", "CBC_CS3", "CFB", "OFB", "CTR", "GCM", "CCM", "XTS",
          "BPS").contains(m) || !Arrays.asList("PKCS5Pad", "NoPad", "ISO10126Pad").contains(pad)
          || (m.equals("XTS") || m.equals("GCM") || m.equals("CCM")) && blockSize != 16) {
        throw new NoSuchAlgorithmException("Unknown cipher " + name);
      }
      int bits = blockSize * 8;
      if (cfbBits) {
        try {
          // "CFB-8" gives 8 bits; text that does not parse is set to 0 so it fails the range check
          // below.
          bits = Integer.parseInt(mode.substring(4));
        } catch (NumberFormatException e) {
          bits = 0;
        }
        // For AES the accepted sizes are 8, 16, … 128, so "CFB-12" and "CFB-136" are rejected.
        if (bits <= 0 || bits > blockSize * 8 || bits % 8 != 0) {
          throw new NoSuchAlgorithmException("Bad CFB feedback size in " + name);
        }
      }
      this.mode = m;
      this.pad = pad;
      // Feedback is in bytes and is nonzero only for CFB and OFB; plain CFB or OFB use a whole
      // block, e.g. 16 for AES.
      this.feedback = m.equals("CFB") || m.equals("OFB") ? bits / 8 : 0;
    }

    @Override
    Object toKey(Key key) {
      // XTS keys are checked as double length (32 or 64 bytes), since the key bytes hold two AES
      // keys.
      return keyBytes(key, mode.equals("XTS") ? "XTS" : cipher);
    }

    private CipherParameters keyParam(byte[] k) {
      if (cipher.equals("RC2")) {
        // The RC2 effective key size defaults to the key length in bits, capped at 1024; a 16-byte
        // key gives 128. RC5 defaults to 12 rounds.
        return new RC2Parameters(k, Util.getInt(params, "effectiveKeyBits", Math.min(k.length * 8, 1024)));
      }
      return cipher.equals("RC5") ? new RC5Parameters(k, Util.getInt(params, "rounds", 12)) : new KeyParameter(k);
    }

    @Override
    Ciphers.Proc start() {
      byte[] k = (byte[]) key;
      BlockCipher e = engine(cipher);
      byte[] iv = Util.getBytes(params, "iv");
      try {
        // These modes set up their own IV or nonce, and ECB uses none, so they return before the
        // shared IV handling below.
        switch (mode) {
          case "GCM": return gcm(e, k, iv);
          case "CCM": return ccm(e, k, iv);
          case "XTS": case "BPS": return Modes.start(this, cipher, mode, k, iv);
          case "ECB": return padded(e, keyParam(k));
          default:
        }
        iv = ivOrNew(iv, blockSize);
        // A copy is recorded so the array handed to the cipher parameters cannot change the
        // reported IV.
        effective.set("iv", iv.clone());
        CipherParameters kp = new ParametersWithIV(keyParam(k), iv);
        switch (mode) {
          case "CBC": return padded(CBCBlockCipher.newInstance(e), kp);
          case "CFB": return padded(CFBBlockCipher.newInstance(e, feedback * 8), kp);
          case "OFB": return padded(new OFBBlockCipher(e, feedback * 8), kp);
          case "CTR": return padded(SICBlockCipher.newInstance(e), kp);
          default:
            // For "CBC_CS1" to "CBC_CS3", the character at index 6 is the digit, so "CBC_CS3"
            // gives type 3. Ciphertext stealing takes no padding, so the cipher is initialised
            // here rather than through padded.
            BufferedBlockCipher c = new NISTCTSBlockCipher(mode.charAt(6) - '0', e);
            c.init(enc, kp);
            return buffered(c);
        }
      } catch (IllegalArgumentException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    }

    private Ciphers.Proc padded(BlockCipher c, CipherParameters kp) {
      BufferedBlockCipher b = pad.equals("NoPad") ? new DefaultBufferedBlockCipher(c)
          : new PaddedBufferedBlockCipher(c, pad.equals("PKCS5Pad") ? new PKCS7Padding() : new ISO10126d2Padding());
      // ISO 10126 padding fills with random bytes, so only that padding gets the module's random
      // source; PKCS5Pad uses PKCS7Padding, which pads any block size the same way.
      b.init(enc, pad.equals("ISO10126Pad") ? new ParametersWithRandom(kp, Randoms.toJava(random())) : kp);
      return buffered(b);
    }

    /**
     * GCM: tag length and nonce from "macLen" with "rawIv" or "partialIv" (completed with random bytes to
     * 12), or from "iv" = tag length || nonce; a missing nonce is made when encrypting. The AAD length is
     * handled by the caller's wrapper. Reports "iv" = tag length || nonce.
     */
    private Ciphers.Proc gcm(BlockCipher e, byte[] k, byte[] iv) {
      Number macLen = Util.get(params, "macLen", Number.class);
      // The tag length is in bytes (hence tag * 8 at init): "macLen" if set, else the first byte
      // of "iv", else 16.
      int tag = macLen != null ? macLen.intValue() : iv != null && iv.length > 0 ? iv[0] : 16;
      byte[] nonce = Util.getBytes(params, "rawIv");
      byte[] partial = Util.getBytes(params, "partialIv");
      // A partial nonce of 12 or more bytes is used as is. An 8-byte one is extended to 12, with 4
      // new bytes from ivOrNew(null, 4) placed at offsets 8 to 11.
      if (nonce == null && partial != null && partial.length >= 12) {
        nonce = partial;
      } else if (nonce == null && partial != null) {
        nonce = Arrays.copyOf(partial, 12);
        System.arraycopy(ivOrNew(null, 12 - partial.length), 0, nonce, partial.length, 12 - partial.length);
      } else if (nonce == null) {
        nonce = ivOrNew(iv != null && iv.length > 1 ? Arrays.copyOfRange(iv, 1, iv.length) : null, 12);
      }
      // The reported "iv" is one tag-length byte followed by the nonce, e.g. 13 bytes for a
      // 12-byte nonce.
      byte[] rep = new byte[nonce.length + 1];
      rep[0] = (byte) tag;
      System.arraycopy(nonce, 0, rep, 1, nonce.length);
      effective.set("iv", rep);
      AEADCipher c = GCMBlockCipher.newInstance(e);
      c.init(enc, new AEADParameters(new KeyParameter(k), tag * 8, nonce));
      // GCM takes AAD only through explicit aad calls, so no input bytes are routed to AAD.
      return aead(c, -1);
    }

    /**
     * CCM: "iv" = tag length (1) || AAD length (8) || payload length (8) || nonce, or "macLen", "nonce" and
     * "authDataLen". The first AAD-length bytes of the input are taken as AAD unless given by updateAAD.
     */
    private Ciphers.Proc ccm(BlockCipher e, byte[] k, byte[] iv) {
      int tag;
      long aadLen;
      byte[] nonce;
      // More than 17 bytes means at least one nonce byte follows the 1 + 8 + 8 header.
      if (iv != null && iv.length > 17) {
        tag = iv[0];
        // Bytes 1 to 8 are read as a signed big-endian value, which fits a long exactly; the
        // payload length in bytes 9 to 16 is skipped.
        aadLen = new java.math.BigInteger(Arrays.copyOfRange(iv, 1, 9)).longValue();
        nonce = Arrays.copyOfRange(iv, 17, iv.length);
        effective.set("iv", iv.clone());
      } else {
        tag = Util.getInt(params, "macLen", 16);
        Number a = Util.get(params, "authDataLen", Number.class);
        aadLen = a == null ? -1 : a.longValue();
        nonce = Util.getBytes(params, "nonce");
        if (nonce == null) {
          throw new InvalidAlgorithmParameterException("CCM needs a nonce");
        }
        effective.set("nonce", nonce.clone());
      }
      AEADCipher c = CCMBlockCipher.newInstance(e);
      c.init(enc, new AEADParameters(new KeyParameter(k), tag * 8, nonce));
      // Passing aadLen makes aead route that many leading input bytes to AAD; -1 (no
      // "authDataLen") leaves all input as payload.
      return aead(c, aadLen);
    }

    @Override
    public int getBlockSize() {
      return blockSize;
    }

    @Override
    public int getFeedbackSize() {
      return feedback;
    }

    @Override
    public boolean isIVRequired() {
      return !mode.equals("ECB");
    }

    @Override
    boolean oneUseNonce() {
      // Only GCM answers true among the block modes.
      return mode.equals("GCM");
    }
  }

  /** RC4, ChaCha20 ("nonce", "counter") and ChaCha20-Poly1305 ("nonce"). */
  static final class Stream extends Ciphers.Engine {
    Stream(JcmModule module, String name) {
      super(module, name);
      if (!Arrays.asList("RC4", "ChaCha20", "ChaCha20-Poly1305").contains(name)) {
        throw new NoSuchAlgorithmException("Unknown cipher " + name);
      }
    }

    @Override
    Object toKey(Key key) {
      return keyBytes(key, alg);
    }

    @Override
    Ciphers.Proc start() {
      KeyParameter k = new KeyParameter((byte[]) key);
      if (alg.equals("RC4")) {
        RC4Engine c = new RC4Engine();
        c.init(enc, k);
        return stream(c);
      }
      // ChaCha20 and ChaCha20-Poly1305 use a 12-byte nonce, and a copy of it is reported as
      // "nonce".
      byte[] nonce = ivOrNew(Util.getBytes(params, "nonce"), 12);
      effective.set("nonce", nonce.clone());
      try {
        if (alg.equals("ChaCha20")) {
          ChaCha7539Engine c = new ChaCha7539Engine();
          c.init(enc, new ParametersWithIV(k, nonce));
          Number counter = Util.get(params, "counter", Number.class);
          if (counter != null) {
            effective.set("counter", counter.intValue());
            // ChaCha20 blocks are 64 bytes, so counter 2 seeks to keystream byte 128.
            c.seekTo(counter.longValue() * 64);
          }
          return stream(c);
        }
        ChaCha20Poly1305 c = new ChaCha20Poly1305();
        // The Poly1305 tag is 128 bits, and AAD comes only from explicit aad calls.
        c.init(enc, new AEADParameters(k, 128, nonce));
        return aead(c, -1);
      } catch (IllegalArgumentException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    }

    private static Ciphers.Proc stream(StreamCipher c) {
      return new Ciphers.Proc() {
        @Override
        int update(byte[] in, int off, int len, byte[] out, int outOff) {
          return c.processBytes(in, off, len, out, outOff);
        }

        @Override
        int doFinal(byte[] out, int outOff) {
          // Stream ciphers hold nothing back, so finishing adds no output and outputSize equals
          // the input length.
          return 0;
        }

        @Override
        int outputSize(int len) {
          return len;
        }
      };
    }

    @Override
    public boolean isIVRequired() {
      // RC4 takes no IV; oneUseNonce follows this, so it is true for both ChaCha20 variants.
      return !alg.equals("RC4");
    }

    @Override
    boolean oneUseNonce() {
      return isIVRequired();
    }
  }

  /**
   * "PBE/<scheme>/<digest>/<cipher>": the key and IV come from the password with "salt", "iterCount" and
   * "keyBits" (default: the cipher's usual key length). Schemes: PBKDF2 (IV from "iv"), PKCS12 (IV from
   * "iv" or derived, id 2), PBES1 (PKCS#5 v1.5: key and IV from one 16-byte derivation) and OpenSSL
   * (EVP_BytesToKey; IV from "iv", else the salt).
   */
  static final class Pbe extends Ciphers.Engine {
    private final String scheme;
    private final String digest;
    private Ciphers.Engine base;

    Pbe(JcmModule module, String name, String scheme, String digest, Ciphers.Engine base) {
      super(module, name);
      if (!Arrays.asList("PBKDF2", "PKCS12", "PBES1", "OpenSSL").contains(scheme)) {
        throw new NoSuchAlgorithmException("Unknown PBE scheme in " + name);
      }
      Digests.bc(digest);
      this.scheme = scheme;
      this.digest = digest;
      this.base = base;
    }

    @Override
    Object toKey(Key key) {
      return Keys.password(key);
    }

    @Override
    Ciphers.Proc start() {
      // Splitting on '/' or '-' gives the cipher name: "AES/CBC/PKCS5Pad" gives "AES" and
      // "ChaCha20-Poly1305" gives "ChaCha20".
      String c = base.alg.split("[/-]")[0];
      // The key length is in bytes: 16 for PBES1, else "keyBits" / 8, defaulting to 8 for DES, 24
      // for DESede or DESX and 16 otherwise.
      int keyLen = scheme.equals("PBES1") ? 16 : Util.getInt(params, "keyBits",
          c.equals("DES") ? 64 : c.matches("DESede|DESX") ? 192 : 128) / 8;
      byte[] salt = Util.getBytes(params, "salt");
      // Id 1 asks the KDF for key material; id 2 (used at 414) asks it for an IV.
      byte[] dk = derive(keyLen, 1);
      byte[] iv = Util.getBytes(params, "iv");
      if (scheme.equals("PBES1")) {
        // PBES1 splits its one 16-byte derivation: bytes 0 to 7 are the key and bytes 8 to 15 the
        // IV. The full buffer is wiped once the key is copied out.
        iv = Arrays.copyOfRange(dk, 8, 16);
        byte[] k = Arrays.copyOf(dk, 8);
        Util.wipe(dk);
        dk = k;
      } else if (iv == null && scheme.equals("PKCS12") && base.isIVRequired() && base.getBlockSize() > 0) {
        iv = derive(base.getBlockSize(), 2);
      } else if (iv == null && scheme.equals("OpenSSL")) {
        iv = salt;
      }
      // generated is passed into the base and read back, and effective is taken from the base, so
      // callers see the IV and nonce values the base chose.
      base.generated = generated;
      try {
        Ciphers.Proc p = base.begin(enc, base.toKey(new Keys.Secret(null, dk)),
            iv == null ? params : Ciphers.with(params, "iv", iv), rnd);
        effective = base.effective;
        generated = base.generated;
        return p;
      } finally {
        // The derived bytes are wiped after begin; bases built on keyBytes have already taken
        // their own copy in toKey.
        Util.wipe(dk);
      }
    }

    private byte[] derive(int bytes, int id) {
      // PBKDF2 and PKCS12 name their own KDF; PBES1 and OpenSSL both use "PEMKDF", e.g.
      // "PEMKDF/MD5".
      String kdf = (scheme.equals("PBKDF2") || scheme.equals("PKCS12") ? scheme : "PEMKDF") + "/" + digest;
      // The password is copied because clearSensitiveData wipes the copy, which keeps the engine's
      // key usable for later starts.
      Keys.Password pw = new Keys.Password(((char[]) key).clone());
      try {
        return Keys.secretBytes(Kdfs.newKdf(kdf).generate(pw, Ciphers.with(params, "keyBits", bytes * 8, "id", id,
            "iterCount", Util.getInt(params, "iterCount", 1))));
      } finally {
        pw.clearSensitiveData();
      }
    }

    @Override
    public int getBlockSize() {
      return base.getBlockSize();
    }

    @Override
    public int getFeedbackSize() {
      return base.getFeedbackSize();
    }

    @Override
    public boolean isIVRequired() {
      // Only PBKDF2 requires the caller to supply an IV; the other schemes derive one or fall back
      // to the salt.
      return scheme.equals("PBKDF2") && base.isIVRequired();
    }

    @Override
    public void clearSensitiveData() {
      super.clearSensitiveData();
      base.clearSensitiveData();
    }

    @Override
    public Pbe clone() {
      Pbe c = (Pbe) super.clone();
      // The base is cloned too, so a cloned Pbe shares no cipher state with the original.
      c.base = base.clone();
      return c;
    }
  }

  /** AES key wrap per RFC 3394 or RFC 5649 (with padding); the whole input is wrapped in doFinal. */
  static final class Wrap extends Ciphers.Engine {
    private final boolean pad;

    Wrap(JcmModule module, String name) {
      super(module, name);
      if (!name.equals("AESKeyWrapRFC3394") && !name.equals("AESKeyWrapRFC5649")) {
        throw new NoSuchAlgorithmException("Unknown key wrap " + name);
      }
      pad = name.endsWith("5649");
    }

    @Override
    Object toKey(Key key) {
      return keyBytes(key, "AES");
    }

    @Override
    Ciphers.Proc start() {
      // A fresh wrapper is built on each start, so every wrap or unwrap begins from a clean
      // engine.
      Wrapper w = pad ? new RFC5649WrapEngine(AESEngine.newInstance()) : new RFC3394WrapEngine(AESEngine.newInstance());
      w.init(enc, new KeyParameter((byte[]) key));
      // The whole input is collected and wrapped or unwrapped in one call; any AAD passed in is
      // ignored.
      return new Ciphers.Whole((in, aad) -> enc ? w.wrap(in, 0, in.length) : w.unwrap(in, 0, in.length),
          n -> wrapSize(enc, pad, n), false);
    }

    static int wrapSize(boolean enc, boolean pad, int n) {
      // Wrapping with padding rounds up to 8 bytes and adds 8: n = 20 gives 32. Without padding 24
      // gives 32. Unwrapping subtracts 8 (32 gives 24), never going below 0.
      return enc ? (pad ? (n + 7) / 8 * 8 : n) + 8 : Math.max(0, n - 8);
    }
  }

  /** DESX: DES with the key's second 8 bytes XORed in before and its last 8 bytes XORed in after. */
  static final class Desx implements BlockCipher {
    private final DESEngine des = new DESEngine();
    private byte[] pre;
    private byte[] post;
    private boolean forEncryption;

    @Override
    public void init(boolean forEncryption, CipherParameters params) {
      byte[] k = ((KeyParameter) params).getKey();
      if (k.length != 24) {
        throw new IllegalArgumentException("DESX key must be 24 bytes");
      }
      // Key bytes 0 to 7 key the DES engine; bytes 8 to 15 and 16 to 23 are the whitening values.
      des.init(forEncryption, new KeyParameter(k, 0, 8));
      this.forEncryption = forEncryption;
      pre = Arrays.copyOfRange(k, 8, 16);
      post = Arrays.copyOfRange(k, 16, 24);
    }

    @Override
    public String getAlgorithmName() {
      return "DESX";
    }

    @Override
    public int getBlockSize() {
      return 8;
    }

    @Override
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
      // Encryption computes DES(P XOR pre) XOR post. Decryption swaps the roles and computes
      // DESdecrypt(C XOR post) XOR pre, which undoes it.
      byte[] first = forEncryption ? pre : post;
      byte[] last = forEncryption ? post : pre;
      // The temporary block lets in and out refer to the same array without the input being
      // overwritten before DES reads it.
      byte[] t = new byte[8];
      for (int i = 0; i < 8; i++) {
        t[i] = (byte) (in[inOff + i] ^ first[i]);
      }
      des.processBlock(t, 0, out, outOff);
      for (int i = 0; i < 8; i++) {
        out[outOff + i] ^= last[i];
      }
      return 8;
    }

    @Override
    public void reset() {
      // Only the DES engine is reset; the whitening values stay until the next init.
      des.reset();
    }
  }
}
