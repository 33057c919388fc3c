/*
 * Maps the module's digest names to fresh bcprov digest objects and wraps them as the module's
 * MessageDigest. Name lookup goes through bc, which hash, newDigest and other engines all call, so
 * one table decides which names the module accepts. Impl hands each call straight to its own
 * bcprov digest, and cloning copies that digest's running state through copy, so the clone and the
 * original then go on independently.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA512tDigest;
import org.bouncycastle.crypto.digests.SHAKEDigest;

import java.util.Locale;

/** Message digests by the module's names ("SHA256", "SHA512-224", "SHA3-256", "SHAKE128", ...). */
final class Digests {
  private Digests() {
  }

  /** A fresh bcprov digest; "SHA-256" and "SHA-512/224" spellings are accepted as well. */
  static Digest bc(String name) {
    // Names are normalised before the switch, e.g. "sha-512/224" becomes "SHA512/224" and then
    // "SHA512-224", and "SHA-1" becomes "SHA1"; "SHA3-256" is not changed because it does not
    // contain "SHA-". A null name becomes empty and falls to the default branch.
    String n = name == null ? "" : name.toUpperCase(Locale.ROOT).replace("SHA-", "SHA").replace('/', '-')
        .replace("RIPEMD-", "RIPEMD");
    switch (n) {
      case "MD2": return new MD2Digest();
      case "MD5": return new MD5Digest();
      case "RIPEMD160": return new RIPEMD160Digest();
      case "SHA": case "SHA1": return new SHA1Digest();
      case "SHA224": return new SHA224Digest();
      case "SHA256": return new SHA256Digest();
      case "SHA384": return new SHA384Digest();
      case "SHA512": return new SHA512Digest();
      case "SHA512-224": return new SHA512tDigest(224);
      case "SHA512-256": return new SHA512tDigest(256);
      case "SHA3-224": return new SHA3Digest(224);
      case "SHA3-256": return new SHA3Digest(256);
      case "SHA3-384": return new SHA3Digest(384);
      case "SHA3-512": return new SHA3Digest(512);
      case "SHAKE128": return new SHAKEDigest(128);
      case "SHAKE256": return new SHAKEDigest(256);
      // Every other name fails here, so callers can call bc only to check a name and drop the
      // result.
      default: throw new NoSuchAlgorithmException("Unknown digest " + name);
    }
  }

  /** A copy of d with the same state (every bcprov digest used here has a copy constructor). */
  static Digest copy(Digest d) {
    try {
      // The constructor is looked up with the runtime class as its parameter type, so it must be a
      // public constructor taking exactly that class; any reflective failure becomes a
      // CryptoException.
      return d.getClass().getConstructor(d.getClass()).newInstance(d);
    } catch (ReflectiveOperationException e) {
      throw new CryptoException("Cannot copy " + d.getAlgorithmName());
    }
  }

  /** H(data) with a fresh digest of the named algorithm. */
  static byte[] hash(String name, byte[] data) {
    Digest d = bc(name);
    // A one-shot helper: the digest is created, fed all of data and finalised, so no state
    // outlives the call.
    d.update(data, 0, data.length);
    byte[] out = new byte[d.getDigestSize()];
    d.doFinal(out, 0);
    return out;
  }

  /**
   * An unknown name throws from bc before any Impl is built.
   */
  static MessageDigest newDigest(String name) {
    return new Impl(bc(name));
  }

  /** A MessageDigest over a bcprov digest. */
  static final class Impl implements MessageDigest {
    /**
     * Owned by this Impl alone; clone gives the copy its own digest, never this one.
     */
    private final Digest d;

    Impl(Digest d) {
      this.d = d;
    }

    @Override
    public void update(byte[] in, int off, int len) {
      d.update(in, off, len);
    }

    @Override
    public int digest(byte[] out, int off) {
      // Returns the number of bytes written; bcprov resets the digest in doFinal, so the same Impl
      // can hash the next message without calling reset.
      return d.doFinal(out, off);
    }

    @Override
    public int getDigestSize() {
      return d.getDigestSize();
    }

    @Override
    public void reset() {
      d.reset();
    }

    @Override
    public Object clone() {
      // Copies mid-message state, so the clone can finish a shared prefix with different suffixes.
      return new Impl(copy(d));
    }
  }
}
