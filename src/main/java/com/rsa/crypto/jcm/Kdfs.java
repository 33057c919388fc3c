/*
 * Parses KDF names into a kind and an optional digest and derives key bytes from a key and named
 * parameters. newKdf checks the name shape and the digest up front. Kdf.generate then works out
 * the output length, salt and iteration count, and derive sends each kind to bcprov or to the
 * HMAC- and digest-based helpers below. Kdf objects keep no key material, so one can serve many
 * derivations. The static hmac, pkcs12 and pbm are also called from other engines, such as Ecies's
 * MAC.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Key derivation: "PBKDF2/<digest>", "scrypt", "HKDF/HMAC/<digest>", "SSKDF/<digest>" (SP 800-56C one-step
 * with a digest), the TLS PRFs "TLS10" and "TLS12/<digest>", "PKCS12/<digest>" (PKCS#12 appendix B; "id" 1 key,
 * 2 IV, 3 MAC), "PBM/<digest>" (RFC 4211 base key) and "PEMKDF/<digest>" (OpenSSL's EVP_BytesToKey). The
 * output length is "keyBits".
 */
final class Kdfs {
  private Kdfs() {
  }

  static KDF newKdf(String name) {
    // Slash-separated name, e.g. "PBKDF2/SHA256" gives kind PBKDF2 with digest SHA256, and
    // "HKDF/HMAC/SHA256" gives kind HKDF with digest SHA256.
    String[] p = name.split("/");
    String digest = null;
    if (p.length == 1 && ("scrypt".equals(p[0]) || "TLS10".equals(p[0]))) {
      digest = null;
    } else if (p.length == 2 && Arrays.asList("PBKDF2", "SSKDF", "TLS12", "PKCS12", "PBM", "PEMKDF")
        .contains(p[0])) {
      digest = p[1];
    } else if (p.length == 3 && "HKDF".equals(p[0]) && "HMAC".equals(p[1])) {
      digest = p[2];
    } else {
      throw new NoSuchAlgorithmException("Unknown KDF " + name);
    }
    if (digest != null) {
      // An unknown digest throws here, at creation, rather than at the first derivation.
      Digests.bc(digest);
    }
    return new Kdf(p[0], digest);
  }

  /** A configured derivation; it keeps no key material between calls. */
  static final class Kdf implements KDF {
    private final String kind;
    private final String digest;

    Kdf(String kind, String digest) {
      this.kind = kind;
      this.digest = digest;
    }

    @Override
    public SecretKey generate(Key key, AlgorithmParams params) {
      // The bit count is rounded up to whole bytes, e.g. 129 bits give 17 bytes. Only PBM has a
      // default, the full digest length; for every other kind a missing or non-positive keyBits
      // gives 0 bytes and is refused.
      int bytes = (Util.getInt(params, "keyBits", "PBM".equals(kind) ? Digests.bc(digest).getDigestSize() * 8 : 0)
          + 7) / 8;
      if (bytes <= 0) {
        throw new InvalidAlgorithmParameterException("keyBits is required");
      }
      byte[] salt = Util.getBytes(params, "salt");
      // Defaults to a single iteration where a kind uses a count.
      int iter = Util.getInt(params, "iterCount", 1);
      byte[] out;
      try {
        out = derive(key, params, bytes, salt, iter);
      } catch (IllegalArgumentException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
      return new Keys.Secret(kind, out);
    }

    private byte[] derive(Key key, AlgorithmParams params, int bytes, byte[] salt, int iter) {
      switch (kind) {
        case "PBKDF2": {
          PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(Digests.bc(digest));
          String cs = Util.get(params, "passwordCharset", String.class);
          // The password charset is configurable and defaults to UTF-8, which changes the derived
          // key for non-ASCII passwords.
          byte[] pw = passwordBytes(key, cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs));
          g.init(pw, required(salt), iter);
          byte[] r = ((KeyParameter) g.generateDerivedParameters(bytes * 8)).getKey();
          Util.wipe(pw);
          return r;
        }
        case "scrypt": {
          byte[] pw = passwordBytes(key, StandardCharsets.UTF_8);
          // Cost, block size and parallelism default to 0, which bcprov refuses, so all three must
          // be given.
          byte[] r = SCrypt.generate(pw, required(salt), Util.getInt(params, "costParameter", 0),
              Util.getInt(params, "blockSize", 0), Util.getInt(params, "parallelizationParameter", 0), bytes);
          Util.wipe(pw);
          return r;
        }
        case "HKDF": {
          // A null key means empty input keying material.
          byte[] ikm = key == null ? new byte[0] : Keys.secretBytes(key);
          boolean expandOnly = Boolean.TRUE.equals(Util.get(params, "expand", Boolean.class));
          // With "expand" set, the input is taken as the PRK and extraction is skipped; otherwise
          // a missing salt becomes a digest-length run of zero bytes.
          byte[] prk = expandOnly ? ikm
              : hmac(digest, salt != null ? salt : new byte[Digests.bc(digest).getDigestSize()], ikm);
          return hkdfExpand(prk, Util.getBytes(params, "iv"), Util.getBytes(params, "info"), bytes);
        }
        case "SSKDF": {
          ConcatenationKDFGenerator g = new ConcatenationKDFGenerator(Digests.bc(digest));
          g.init(new KDFParameters(Keys.secretBytes(key),
              Objects.requireNonNullElse(Util.getBytes(params, "info"), new byte[0])));
          byte[] out = new byte[bytes];
          g.generateBytes(out, 0, bytes);
          return out;
        }
        case "TLS10": case "TLS12":
          return tlsPrf(Keys.secretBytes(key), Util.getBytes(params, "label"), Util.getBytes(params, "seed"), bytes);
        case "PKCS12":
          return pkcs12(digest, Keys.password(key), salt, iter, Util.getInt(params, "id", 1), bytes);
        case "PBM": {
          byte[] k = pbm(digest, Keys.secretBytes(key), salt, iter);
          if (bytes > k.length) {
            throw new InvalidAlgorithmParameterException("PBM gives at most " + k.length + " bytes");
          }
          return Arrays.copyOf(k, bytes);
        }
        default:
          // Only PEMKDF reaches this branch, since newKdf admits no other remaining kind.
          return bytesToKey(Keys.secretBytes(key), salt, iter, bytes);
      }
    }

    private static byte[] required(byte[] salt) {
      if (salt == null) {
        throw new InvalidAlgorithmParameterException("salt is required");
      }
      return salt;
    }

    private static byte[] passwordBytes(Key key, Charset cs) {
      if (!(key instanceof PasswordKey)) {
        // A secret key's bytes are cloned so the wipe after derivation touches only this copy.
        return Keys.secretBytes(key).clone();
      }
      char[] pw = ((PasswordKey) key).getPassword();
      ByteBuffer b = cs.encode(CharBuffer.wrap(pw));
      // The char array obtained from the key is zeroed once it has been encoded.
      Arrays.fill(pw, '\0');
      byte[] r = new byte[b.remaining()];
      b.get(r);
      return r;
    }

    /** HKDF-Expand (RFC 5869) with an optional initial block T(0). */
    private byte[] hkdfExpand(byte[] prk, byte[] iv, byte[] info, int bytes) {
      byte[] out = new byte[bytes];
      // A given "iv" serves as the T(0) that seeds the chain; without one, T(0) is empty, as in
      // plain RFC 5869.
      byte[] t = iv == null ? new byte[0] : iv;
      for (int off = 0, i = 1; off < bytes; i++) {
        // The block counter is a single byte, which caps output at 255 blocks, e.g. 8160 bytes
        // with SHA256.
        if (i > 255) {
          throw new InvalidAlgorithmParameterException("HKDF output too long");
        }
        t = hmac(digest, prk, t, info == null ? new byte[0] : info, new byte[] {(byte) i});
        // The last block is truncated to what remains, and T(i) chains into the next round.
        System.arraycopy(t, 0, out, off, Math.min(t.length, bytes - off));
        off += t.length;
      }
      return out;
    }

    /** The TLS 1.2 PRF P_<digest>, or the TLS 1.0 PRF (P_MD5 XOR P_SHA1 over the two secret halves). */
    private byte[] tlsPrf(byte[] secret, byte[] label, byte[] seed, int bytes) {
      if (label == null || seed == null) {
        throw new InvalidAlgorithmParameterException("label and seed are required");
      }
      byte[] ls = Arrays.copyOf(label, label.length + seed.length);
      System.arraycopy(seed, 0, ls, label.length, seed.length);
      if ("TLS12".equals(kind)) {
        return pHash(digest, secret, ls, bytes);
      }
      // The halves overlap by one byte when the length is odd, e.g. a 5-byte secret gives MD5
      // bytes 0..2 and SHA1 bytes 2..4.
      int half = (secret.length + 1) / 2;
      byte[] out = pHash("MD5", Arrays.copyOf(secret, half), ls, bytes);
      byte[] sha = pHash("SHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), ls, bytes);
      for (int i = 0; i < bytes; i++) {
        out[i] ^= sha[i];
      }
      return out;
    }

    private static byte[] pHash(String digest, byte[] secret, byte[] seed, int bytes) {
      byte[] out = new byte[bytes];
      byte[] a = seed;
      for (int off = 0; off < bytes; ) {
        // A(i) = HMAC(secret, A(i-1)) with A(0) = seed, and each output block is HMAC(secret, A(i)
        // || seed).
        a = hmac(digest, secret, a);
        byte[] b = hmac(digest, secret, a, seed);
        System.arraycopy(b, 0, out, off, Math.min(b.length, bytes - off));
        off += b.length;
      }
      return out;
    }

    /** EVP_BytesToKey: D_i = H^iter(D_(i-1) || password || salt), concatenated. */
    private byte[] bytesToKey(byte[] pw, byte[] salt, int iter, int bytes) {
      byte[] out = new byte[bytes];
      byte[] d = new byte[0];
      for (int off = 0; off < bytes; ) {
        Digest h = Digests.bc(digest);
        h.update(d, 0, d.length);
        h.update(pw, 0, pw.length);
        if (salt != null) {
          h.update(salt, 0, salt.length);
        }
        d = new byte[h.getDigestSize()];
        h.doFinal(d, 0);
        // The extra hashes apply only when iter is greater than 1; an iter of 1 or less gives one
        // hash per block.
        for (int i = 1; i < iter; i++) {
          d = Digests.hash(digest, d);
        }
        // Blocks are concatenated and the last is truncated, e.g. MD5 for 24 bytes gives 16 bytes
        // and then 8 of the second block.
        System.arraycopy(d, 0, out, off, Math.min(d.length, bytes - off));
        off += d.length;
      }
      return out;
    }

    @Override
    public void clearSensitiveData() {
    }

    @Override
    public Object clone() {
      // Safe to share state, as kind and digest are immutable strings.
      return new Kdf(kind, digest);
    }
  }

  /** HMAC_key(data[0] || data[1] || ...). */
  static byte[] hmac(String digest, byte[] key, byte[]... data) {
    HMac m = new HMac(Digests.bc(digest));
    m.init(new KeyParameter(key));
    // Parts are fed in order, so the MAC covers their concatenation without building a joined
    // array.
    for (byte[] d : data) {
      m.update(d, 0, d.length);
    }
    byte[] out = new byte[m.getMacSize()];
    m.doFinal(out, 0);
    return out;
  }

  /** PKCS#12 appendix B derivation of bytes of key (id 1), IV (id 2) or MAC key (id 3) material. */
  static byte[] pkcs12(String digest, char[] password, byte[] salt, int iter, int id, int bytes) {
    if (salt == null) {
      throw new InvalidAlgorithmParameterException("salt is required");
    }
    PKCS12ParametersGenerator g = new PKCS12ParametersGenerator(Digests.bc(digest));
    // Converts the password to the PKCS#12 byte form, which the finally block wipes on every path.
    byte[] pw = PBEParametersGenerator.PKCS12PasswordToBytes(password);
    g.init(pw, salt, iter);
    try {
      switch (id) {
        case 1: return ((KeyParameter) g.generateDerivedParameters(bytes * 8)).getKey();
        // Only the IV part of this call is returned; the 8-bit key part is discarded.
        case 2: return ((ParametersWithIV) g.generateDerivedParameters(8, bytes * 8)).getIV();
        case 3: return ((KeyParameter) g.generateDerivedMacParameters(bytes * 8)).getKey();
        default: throw new InvalidAlgorithmParameterException("PKCS#12 id must be 1, 2 or 3");
      }
    } finally {
      Util.wipe(pw);
    }
  }

  /** The RFC 4211 password-based MAC base key: H^iter(password || salt). */
  static byte[] pbm(String digest, byte[] password, byte[] salt, int iter) {
    // Unlike other kinds, the count here must be at least 1 because the loop below must hash at
    // least once.
    if (salt == null || iter < 1) {
      throw new InvalidAlgorithmParameterException("salt and a positive iterCount are required");
    }
    byte[] k = Arrays.copyOf(password, password.length + salt.length);
    System.arraycopy(salt, 0, k, password.length, salt.length);
    for (int i = 0; i < iter; i++) {
      byte[] h = Digests.hash(digest, k);
      // Each intermediate value is wiped once it has been hashed; the first one wiped is the
      // joined copy, not the caller's password.
      Util.wipe(k);
      k = h;
    }
    return k;
  }
}
