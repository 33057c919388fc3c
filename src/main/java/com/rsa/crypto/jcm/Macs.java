/*
 * Creates MAC objects from slash-separated names. newMac parses the name and returns a DigestMac
 * for the HMAC family and the SSL 3.0 MAC, or a BcMac for CMAC and Poly1305. Any other name makes
 * it throw NoSuchAlgorithmException. Either object must be keyed with init before update or
 * computeMac, which otherwise throw CryptoException. computeMac leaves the object ready for a new
 * message under the same key.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * MACs: "HMAC/<digest>", "CMAC" (AES, or Triple DES for a DESede key or "CMAC/DESede"), "Poly1305",
 * the SSL 3.0 MAC "SSLMAC/MD5|SHA1", and the password-based HMACs "PKCS12HMAC/<digest>" (PKCS#12 key
 * derivation) and "PBMHMAC/<digest>" (RFC 4211 PBM), which take a password key with "salt" and "iterCount".
 */
final class Macs {
  private Macs() {
  }

  /**
   * Two-part names go to the switch unless they start with CMAC, so "CMAC/DESede" reaches the CMAC
   * branch. An unknown prefix, an SSLMAC digest other than MD5 or SHA1, or "Poly1305/x" falls
   * through to the exception.
   */
  static MAC newMac(String name) {
    String[] parts = name.split("/");
    if (parts.length == 2 && !"CMAC".equals(parts[0])) {
      switch (parts[0]) {
        case "HMAC": case "PKCS12HMAC": case "PBMHMAC":
          return new DigestMac(parts[0], parts[1]);
        case "SSLMAC":
          if ("MD5".equals(parts[1]) || "SHA1".equals(parts[1])) {
            return new DigestMac(parts[0], parts[1]);
          }
          break;
        default:
          break;
      }
    } else if ("CMAC".equals(parts[0]) && (parts.length == 1 || "AES".equals(parts[1])
        || "DESede".equals(parts[1]))) {
      return new BcMac(name);
    } else if ("Poly1305".equals(name)) {
      return new BcMac(name);
    }
    throw new NoSuchAlgorithmException("Unknown MAC " + name);
  }

  /** A MAC of the form H(outerPrefix || H(innerPrefix || data)): HMAC and the SSL 3.0 MAC. */
  static final class DigestMac implements MAC, Cloneable {
    private final String kind;
    private final String digest;
    private Digest innerStart;
    private Digest outerStart;
    private Digest inner;

    DigestMac(String kind, String digest) {
      this.kind = kind;
      this.digest = digest;
      // Resolves the digest once and discards the result, so a name Digests.bc cannot handle shows
      // up at construction rather than at init.
      Digests.bc(digest);
    }

    /**
     * PKCS12HMAC derives a digest-sized key from the password with PKCS#12 ID 3 (MAC material),
     * and PBMHMAC uses the PBM derivation; iterCount defaults to 1 for both.
     */
    @Override
    public void init(SecretKey key, AlgorithmParams params) {
      int size = Digests.bc(digest).getDigestSize();
      byte[] k;
      if ("PKCS12HMAC".equals(kind)) {
        k = Kdfs.pkcs12(digest, Keys.password(key), Util.getBytes(params, "salt"),
            Util.getInt(params, "iterCount", 1), 3, size);
      } else if ("PBMHMAC".equals(kind)) {
        k = Kdfs.pbm(digest, Keys.secretBytes(key), Util.getBytes(params, "salt"),
            Util.getInt(params, "iterCount", 1));
      } else {
        // Cloned because k is wiped below once setKey has absorbed it.
        k = Keys.secretBytes(key).clone();
      }
      setKey(k);
      Util.wipe(k);
    }

    /** Keys the inner and outer digests, so each MAC starts from copies of them. */
    void setKey(byte[] k) {
      innerStart = Digests.bc(digest);
      outerStart = Digests.bc(digest);
      if ("SSLMAC".equals(kind)) {
        // SSL 3.0 pads are 48 bytes for MD5 and 40 for SHA-1, appended after the raw key with no
        // XOR.
        byte[] pad = new byte["MD5".equals(digest) ? 48 : 40];
        innerStart.update(k, 0, k.length);
        Arrays.fill(pad, (byte) 0x36);
        innerStart.update(pad, 0, pad.length);
        outerStart.update(k, 0, k.length);
        Arrays.fill(pad, (byte) 0x5c);
        outerStart.update(pad, 0, pad.length);
      } else {
        // HMAC keys are hashed if longer than one digest block, then zero-padded to that block
        // length.
        byte[] block = new byte[((ExtendedDigest) innerStart).getByteLength()];
        if (k.length > block.length) {
          k = Digests.hash(digest, k);
        }
        System.arraycopy(k, 0, block, 0, k.length);
        for (int i = 0; i < block.length; i++) {
          block[i] ^= 0x36;
        }
        innerStart.update(block, 0, block.length);
        for (int i = 0; i < block.length; i++) {
          // XORing with 0x36 ^ 0x5c (0x6a) turns the ipad block into the opad block in place: key
          // byte 0x01 was 0x37 and becomes 0x5d, which is 0x01 ^ 0x5c.
          block[i] ^= 0x36 ^ 0x5c;
        }
        outerStart.update(block, 0, block.length);
        Util.wipe(block);
      }
      reset();
    }

    private Digest inner() {
      if (inner == null) {
        throw new CryptoException("MAC not initialized");
      }
      return inner;
    }

    @Override
    public void update(byte[] in, int off, int len) {
      inner().update(in, off, len);
    }

    @Override
    public int computeMac(byte[] out, int off) {
      byte[] h = new byte[inner().getDigestSize()];
      inner.doFinal(h, 0);
      // The outer step runs on a copy so outerStart stays reusable for later messages, and the
      // reset below restarts inner under the same key.
      Digest outer = Digests.copy(outerStart);
      outer.update(h, 0, h.length);
      int n = outer.doFinal(out, off);
      reset();
      return n;
    }

    @Override
    public int getMacSize() {
      return (inner != null ? inner : Digests.bc(digest)).getDigestSize();
    }

    @Override
    public void reset() {
      // inner stays null until keyed, so update and computeMac keep throwing.
      inner = innerStart == null ? null : Digests.copy(innerStart);
    }

    @Override
    public void clearSensitiveData() {
      innerStart = outerStart = inner = null;
    }

    @Override
    public Object clone() {
      try {
        // innerStart and outerStart are shared with the clone, which works because the code only
        // copies them after setKey. inner is copied so both objects continue independently from
        // the same partial message.
        DigestMac c = (DigestMac) super.clone();
        c.inner = inner == null ? null : Digests.copy(inner);
        return c;
      } catch (CloneNotSupportedException e) {
        throw new CryptoException(e.toString());
      }
    }
  }

  /** CMAC and Poly1305 over bcprov; these clone only before data has been given. */
  static final class BcMac implements MAC {
    private final String name;
    private Mac mac;
    private byte[] key;
    private boolean des;
    /**
     * True when no data has been absorbed since the last start, computeMac or reset. clone needs
     * this because the bcprov Mac state is not copied, only rebuilt from key.
     */
    private boolean fresh = true;

    BcMac(String name) {
      this.name = name;
    }

    @Override
    public void init(SecretKey k, AlgorithmParams params) {
      key = Keys.secretBytes(k).clone();
      // Triple DES is chosen by the name suffix or by a DESede key, so plain "CMAC" follows the
      // key's algorithm.
      des = name.endsWith("DESede") || "DESede".equals(k.getAlg());
      start();
    }

    private void start() {
      mac = "Poly1305".equals(name) ? new Poly1305()
          : new CMac(des ? new DESedeEngine() : AESEngine.newInstance());
      try {
        mac.init(new KeyParameter(key));
      } catch (IllegalArgumentException e) {
        throw new InvalidKeyException(e.getMessage());
      }
      fresh = true;
    }

    private Mac mac() {
      if (mac == null) {
        throw new CryptoException("MAC not initialized");
      }
      return mac;
    }

    @Override
    public void update(byte[] in, int off, int len) {
      mac().update(in, off, len);
      fresh = false;
    }

    @Override
    public int computeMac(byte[] out, int off) {
      // bcprov's doFinal also resets the Mac, so the object is fresh afterwards.
      fresh = true;
      return mac().doFinal(out, off);
    }

    @Override
    public int getMacSize() {
      // CMAC's tag is one cipher block (8 bytes for Triple DES, 16 for AES), and Poly1305's is 16.
      // des is set only by init, so before init this reports 16.
      return des ? 8 : 16;
    }

    @Override
    public void reset() {
      mac().reset();
      fresh = true;
    }

    @Override
    public void clearSensitiveData() {
      Util.wipe(key);
      key = null;
      mac = null;
    }

    @Override
    public Object clone() {
      if (!fresh) {
        throw new CryptoException("This MAC cannot be cloned after data has been given");
      }
      BcMac c = new BcMac(name);
      c.des = des;
      // mac and key are set together by init and cleared together, so a non-null mac means key
      // exists. An unkeyed original gives an unkeyed clone.
      if (mac != null) {
        c.key = key.clone();
        c.start();
      }
      return c;
    }
  }
}
