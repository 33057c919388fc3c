/*
 * Builds the module's random generators by name and adapts them for bcprov. newRandom parses the
 * name and returns one of two generators. A Drbg wraps a bcprov SP 800-90A DRBG that it creates
 * lazily and that draws seed bits through entropy(). A Fips186 runs the FIPS 186-2 step itself
 * over its own SHA-1 compression function g. Each generator keeps its seed state per instance and
 * changes it only in synchronized methods. toJava wraps either one as a java.security.SecureRandom
 * so that bcprov code can draw from it.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.drbg.CTRSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.HMacSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.HashSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.SP80090DRBG;

import java.math.BigInteger;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * Random generators: "CTRDRBG/128|192|256", "HMACDRBG/<strength>/<digest>", "HASHDRBG/<strength>/<digest>"
 * (SP 800-90A), "RNG" (the CTR DRBG at 128 bits) and "FIPS186Random" (the FIPS 186-2 general-purpose
 * generator). Seed material comes from the configuration's entropy source.
 */
final class Randoms {
  private Randoms() {
  }

  static SecureRandom newRandom(JcmConfig cfg, String name) {
    // Splits the name on '/'. A null name yields no parts, matches no branch and ends in
    // NoSuchAlgorithmException.
    String[] p = name == null ? new String[0] : name.split("/");
    if ("RNG".equals(name)) {
      return new Drbg(cfg, "CTRDRBG", 128, null);
    } else if ("FIPS186Random".equals(name)) {
      return new Fips186(cfg);
    } else if (p.length == 2 && "CTRDRBG".equals(p[0]) && p[1].matches("128|192|256")) {
      return new Drbg(cfg, p[0], Integer.parseInt(p[1]), null);
    } else if (p.length == 3 && ("HMACDRBG".equals(p[0]) || "HASHDRBG".equals(p[0]))
        && p[1].matches("112|128|192|256") && p[2].matches("SHA(1|224|256|384|512|512-224|512-256)")) {
      // The digest output in bits: SHA1 gives 20 bytes, so 160 bits.
      int bits = Digests.bc(p[2]).getDigestSize() * 8;
      int strength = Integer.parseInt(p[1]);
      // Caps the strength by the digest: 256 for outputs of at least 256 bits, 192 for at least
      // 224 bits, and 128 otherwise. HMACDRBG/256/SHA1 (160 bits, cap 128) falls through to the
      // exception, while HASHDRBG/192/SHA512-224 (224 bits, cap 192) is accepted.
      if (strength <= (bits >= 256 ? 256 : bits >= 224 ? 192 : 128)) {
        return new Drbg(cfg, p[0], strength, p[2]);
      }
    }
    throw new NoSuchAlgorithmException("Unknown random algorithm " + name);
  }

  /** A java.security.SecureRandom drawing from r, for bcprov generators. */
  static java.security.SecureRandom toJava(final SecureRandom r) {
    // The java.security.SecureRandom constructor that takes an SPI and a provider is protected,
    // hence the anonymous subclass closing this expression. No provider is attached.
    return new java.security.SecureRandom(new SecureRandomSpi() {
      private static final long serialVersionUID = 1L;

      @Override
      protected void engineSetSeed(byte[] seed) {
        r.setSeed(seed);
      }

      @Override
      protected void engineNextBytes(byte[] bytes) {
        r.nextBytes(bytes);
      }

      @Override
      protected byte[] engineGenerateSeed(int numBytes) {
        // generateSeed has no separate seed source: the seed bytes are ordinary output of r.
        byte[] b = new byte[numBytes];
        r.nextBytes(b);
        return b;
      }
    }, null) {
      private static final long serialVersionUID = 1L;
    };
  }

  /** Gives bcprov's DRBGs bits from the module's entropy source. */
  private static EntropySource entropy(final JcmConfig cfg, final int bits) {
    // Reports prediction resistance and asks cfg for the full bit count, rounded up to bytes, on
    // every call. For example, 128 bits gives 16 bytes and 112 bits gives 14.
    return new EntropySource() {
      @Override
      public boolean isPredictionResistant() {
        return true;
      }

      @Override
      public byte[] getEntropy() {
        return cfg.entropy((bits + 7) / 8);
      }

      @Override
      public int entropySize() {
        return bits;
      }
    };
  }

  /**
   * An SP 800-90A DRBG, instantiated on first use. Algorithm parameters: "personalization", "nonce" (byte[]),
   * "predictionResistance" (Boolean). Operational parameters: "additionalInput" (byte[]),
   * "predictionResistance".
   */
  static final class Drbg implements SecureRandom {
    private final JcmConfig cfg;
    private final String kind;
    private final int strength;
    private final String digest;
    /**
     * Personalization and nonce are set only through setAlgorithmParams and take effect when the
     * DRBG is next instantiated.
     */
    private byte[] personalization;
    private byte[] nonce;
    /**
     * Passed to every generate call until setOperationalParameters replaces it.
     */
    private byte[] additional;
    private boolean predictionResistant;
    /**
     * Created lazily by drbg(). Setting it to null forces a new instantiation with the current
     * parameters.
     */
    private SP80090DRBG drbg;

    Drbg(JcmConfig cfg, String kind, int strength, String digest) {
      this.cfg = cfg;
      this.kind = kind;
      this.strength = strength;
      this.digest = digest;
    }

    /**
     * Builds the bcprov DRBG of this kind from the given entropy source, the nonce n and the
     * current personalization. Any kind other than CTRDRBG or HMACDRBG becomes a Hash DRBG;
     * newRandom passes only these three kinds.
     */
    private SP80090DRBG create(EntropySource es, byte[] n) {
      switch (kind) {
        case "CTRDRBG":
          // The AES key size and the security strength are both strength bits.
          return new CTRSP800DRBG(AESEngine.newInstance(), strength, strength, es, personalization, n);
        case "HMACDRBG":
          return new HMacSP800DRBG(new HMac(Digests.bc(digest)), strength, es, personalization, n);
        default:
          return new HashSP800DRBG(Digests.bc(digest), strength, es, personalization, n);
      }
    }

    private synchronized SP80090DRBG drbg() {
      if (drbg == null) {
        // Without a set nonce, strength/16 bytes of entropy serve as the nonce, which is half the
        // strength: 8 bytes for 128 bits and 16 bytes for 256 bits.
        drbg = create(entropy(cfg, strength), nonce != null ? nonce : cfg.entropy(strength / 16));
      }
      return drbg;
    }

    @Override
    public void nextBytes(byte[] out) {
      nextBytes(out, 0, out.length);
    }

    @Override
    public synchronized void nextBytes(byte[] out, int off, int len) {
      // Asks the DRBG for at most 4096 bytes per generate call. For len 10000 the chunks are 4096,
      // 4096 and a new 1808-byte array. For len 0 the chunk is empty and the loop does not run.
      byte[] chunk = new byte[Math.min(len, 4096)];
      for (int done = 0; done < len; done += chunk.length) {
        if (len - done < chunk.length) {
          chunk = new byte[len - done];
        }
        // drbg() runs first so the field is instantiated before the direct uses just below. A
        // negative result means the DRBG needs a reseed. The reseed absorbs the additional input,
        // so the retried generate passes none.
        if (drbg().generate(chunk, additional, predictionResistant) < 0) {
          drbg.reseed(additional);
          drbg.generate(chunk, null, predictionResistant);
        }
        System.arraycopy(chunk, 0, out, off + done, chunk.length);
      }
      Util.wipe(chunk);
    }

    /** Reseeds with fresh entropy, taking seed as additional input. */
    @Override
    public synchronized void setSeed(byte[] seed) {
      // Instantiates the DRBG first if needed, so a seed given before any output reseeds a freshly
      // created DRBG.
      drbg().reseed(seed);
    }

    @Override
    public synchronized void autoseed() {
      drbg().reseed(null);
    }

    /** Two instances from the same entropy must agree, and one from other entropy must not. */
    @Override
    public void selfTest() {
      Util.selfTest(1, kind, this::consistencyTest);
    }

    /**
     * Builds three throwaway DRBGs of this kind with this instance's personalization and equal
     * nonces. a and b use the same fixed entropy and c uses different entropy, so output must
     * depend only on the entropy. The instance's own DRBG is not touched.
     */
    private void consistencyTest() {
      byte[] a = new byte[32];
      byte[] b = new byte[32];
      byte[] c = new byte[32];
      create(fixed(1), new byte[strength / 16]).generate(a, null, false);
      create(fixed(1), new byte[strength / 16]).generate(b, null, false);
      create(fixed(2), new byte[strength / 16]).generate(c, null, false);
      if (!Arrays.equals(a, b) || Arrays.equals(a, c)) {
        throw new CryptoException("Self-test failed for " + kind);
      }
    }

    /**
     * A deterministic source: every call returns strength/8 bytes all equal to v, for example 16
     * bytes of value 1 at strength 128.
     */
    private EntropySource fixed(final int v) {
      return new EntropySource() {
        @Override
        public boolean isPredictionResistant() {
          return false;
        }

        @Override
        public byte[] getEntropy() {
          byte[] e = new byte[strength / 8];
          Arrays.fill(e, (byte) v);
          return e;
        }

        @Override
        public int entropySize() {
          return strength;
        }
      };
    }

    @Override
    public SecureRandom newInstance() {
      Drbg d = new Drbg(cfg, kind, strength, digest);
      d.personalization = Util.copy(personalization);
      d.additional = Util.copy(additional);
      d.predictionResistant = predictionResistant;
      return d;
    }

    @Override
    public synchronized void setAlgorithmParams(AlgInputParams params) {
      personalization = Util.copy(Util.getBytes(params, "personalization"));
      nonce = Util.copy(Util.getBytes(params, "nonce"));
      // An absent flag means false here, whereas setOperationalParameters keeps the old value when
      // the flag is absent.
      predictionResistant = Boolean.TRUE.equals(Util.get(params, "predictionResistance", Boolean.class));
      // Dropping the DRBG makes the new personalization and nonce apply at the next instantiation.
      drbg = null;
    }

    @Override
    public synchronized void setOperationalParameters(AlgInputParams params) {
      // Replaces the additional input. Parameters without additionalInput clear it.
      additional = Util.copy(Util.getBytes(params, "additionalInput"));
      Boolean pr = Util.get(params, "predictionResistance", Boolean.class);
      if (pr != null) {
        predictionResistant = pr;
      }
    }

    @Override
    public synchronized void clearSensitiveData() {
      // After clearing, the next use instantiates a new DRBG without personalization and with an
      // entropy nonce.
      drbg = null;
      Util.wipe(personalization);
      Util.wipe(nonce);
      Util.wipe(additional);
      personalization = nonce = additional = null;
    }
  }

  /**
   * The FIPS 186-2 (appendix 3.1) generator: w = G(t, XKEY + XSEED), XKEY = 1 + XKEY + w (mod 2^b), with G the
   * SHA-1 compression function. Algorithm parameter "xkey" (20 to 64 bytes) sets the seed-key; setSeed and the
   * operational parameter "xseed" give the optional user input for the next step.
   */
  static final class Fips186 implements SecureRandom {
    /**
     * The initial chaining value t of g.
     */
    private static final int[] T = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    private final JcmConfig cfg;
    /**
     * The seed-key XKEY, whose length b is in bytes. step() fills it with 20 entropy bytes while
     * it is unset.
     */
    private byte[] xkey;
    /**
     * XSEED applies to the next step only; step() wipes and clears it.
     */
    private byte[] xseed;

    Fips186(JcmConfig cfg) {
      this.cfg = cfg;
    }

    /** G(t, c): the SHA-1 compression of c, zero-padded to one block, from the initial value t. */
    static byte[] g(byte[] c) {
      int[] w = new int[80];
      // Copies c into one 64-byte block and zero-fills the rest. Input past 64 bytes would be cut,
      // and setAlgorithmParams keeps XKEY within that size.
      byte[] block = Arrays.copyOf(c, 64);
      // Loads the block as sixteen big-endian 32-bit words.
      for (int i = 0; i < 16; i++) {
        w[i] = (block[4 * i] & 0xff) << 24 | (block[4 * i + 1] & 0xff) << 16 | (block[4 * i + 2] & 0xff) << 8
            | block[4 * i + 3] & 0xff;
      }
      // Expands the sixteen words to the 80-word schedule.
      for (int i = 16; i < 80; i++) {
        w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
      }
      int a = T[0], b = T[1], cc = T[2], d = T[3], e = T[4];
      for (int i = 0; i < 80; i++) {
        // The round function and its additive constant change every 20 rounds.
        int f = i < 20 ? (b & cc | ~b & d) + 0x5A827999 : i < 40 ? (b ^ cc ^ d) + 0x6ED9EBA1
            : i < 60 ? (b & cc | b & d | cc & d) + 0x8F1BBCDC : (b ^ cc ^ d) + 0xCA62C1D6;
        int tmp = Integer.rotateLeft(a, 5) + f + e + w[i];
        e = d;
        d = cc;
        cc = Integer.rotateLeft(b, 30);
        b = a;
        a = tmp;
      }
      // Adds the initial value back and writes the five words big-endian as 20 bytes.
      int[] h = {T[0] + a, T[1] + b, T[2] + cc, T[3] + d, T[4] + e};
      byte[] out = new byte[20];
      for (int i = 0; i < 20; i++) {
        out[i] = (byte) (h[i / 4] >>> (24 - 8 * (i % 4)));
      }
      return out;
    }

    /** One step; returns w and advances XKEY. */
    private byte[] step() {
      if (xkey == null) {
        xkey = cfg.entropy(20);
      }
      // The arithmetic is mod 2^b, with b the XKEY length in bits: 2^160 for a 20-byte key.
      BigInteger mod = BigInteger.ONE.shiftLeft(xkey.length * 8);
      BigInteger key = new BigInteger(1, xkey);
      // Without XSEED, the input to g is XKEY itself.
      BigInteger xval = xseed == null ? key : key.add(new BigInteger(1, xseed)).mod(mod);
      // Util.bytes gives xval as exactly b bytes, so g sees a fixed-length input.
      byte[] w = g(Util.bytes(xval, xkey.length));
      Util.wipe(xkey);
      // The new XKEY is (1 + XKEY + w) mod 2^b, kept at b bytes. key still holds the old value
      // after the wipe on the line above.
      xkey = Util.bytes(key.add(BigInteger.ONE).add(new BigInteger(1, w)).mod(mod), xkey.length);
      // XSEED is consumed by this one step.
      Util.wipe(xseed);
      xseed = null;
      return w;
    }

    @Override
    public void nextBytes(byte[] out) {
      nextBytes(out, 0, out.length);
    }

    @Override
    public synchronized void nextBytes(byte[] out, int off, int len) {
      // Each step yields 20 bytes, and the surplus of the last step is dropped. For len 50 there
      // are three steps, copying 20, 20 and 10 bytes.
      for (int done = 0; done < len; done += 20) {
        byte[] w = step();
        System.arraycopy(w, 0, out, off + done, Math.min(20, len - done));
        Util.wipe(w);
      }
    }

    /** The seed is the user input XSEED of the next step, hashed to the seed-key size when longer. */
    @Override
    public synchronized void setSeed(byte[] seed) {
      // b is the XKEY length in bytes, or 20 before an XKEY exists.
      int b = xkey == null ? 20 : xkey.length;
      // A seed no longer than b is copied. With a 20-byte XKEY, a 30-byte seed becomes the first
      // 20 bytes of its SHA512 hash. That hash is 64 bytes, so every b up to 64 fits.
      xseed = seed.length <= b ? seed.clone() : Arrays.copyOf(Digests.hash("SHA512", seed), b);
    }

    @Override
    public synchronized void autoseed() {
      // Supplies b fresh entropy bytes as XSEED for the next step.
      xseed = cfg.entropy(xkey == null ? 20 : xkey.length);
    }

    /** Known answer of the FIPS 186-2 appendix 3.3 example (XKEY given, no XSEED). */
    @Override
    public void selfTest() {
      Util.selfTest(2, "FIPS186Random", this::knownAnswerTest);
    }

    /**
     * Runs one step on a separate instance with a fixed XKEY and no XSEED and compares w with the
     * expected value. This instance's state is not touched.
     */
    private void knownAnswerTest() {
      Fips186 r = new Fips186(cfg);
      r.xkey = Util.bytes(new BigInteger("bd029bbe7f51960bcf9edb2b61f06f0feb5a38b6", 16), 20);
      if (!new BigInteger(1, r.step()).equals(new BigInteger("2070b3223dba372fde1c0ffc7b2e3b498b260614", 16))) {
        throw new CryptoException("Self-test failed for FIPS186Random");
      }
    }

    @Override
    public SecureRandom newInstance() {
      // The new instance shares only cfg; its XKEY and XSEED start unset.
      return new Fips186(cfg);
    }

    @Override
    public synchronized void setAlgorithmParams(AlgInputParams params) {
      byte[] k = Util.getBytes(params, "xkey");
      // A supplied XKEY must be 20 to 64 bytes. The upper bound keeps it inside the single 64-byte
      // block that g compresses.
      if (k != null && (k.length < 20 || k.length > 64)) {
        throw new com.rsa.crypto.InvalidAlgorithmParameterException("XKEY must be 20 to 64 bytes");
      }
      xkey = Util.copy(k);
    }

    @Override
    public synchronized void setOperationalParameters(AlgInputParams params) {
      // Only a present xseed changes state. It goes through setSeed, so values longer than b are
      // hashed.
      byte[] s = Util.getBytes(params, "xseed");
      if (s != null) {
        setSeed(s);
      }
    }

    @Override
    public synchronized void clearSensitiveData() {
      Util.wipe(xkey);
      Util.wipe(xseed);
      xkey = xseed = null;
    }
  }
}
