/*
 * Provides digest-then-sign signatures over RSA, DSA and ECDSA keys with bcprov. The constructor
 * parses the name into a scheme kind and the digests to run. update feeds the message into those
 * digests, or buffers it for NONE names. sign and verify take hash() of the message and pass it to
 * a fresh bcprov signer built for the kind. initSign or initVerify must come first; they bind the
 * key and fix the signature size. Each sign or verify leaves the message state reset for the next
 * message.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.Prehash;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.GenericSigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.signers.X931Signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Signatures named "digest/scheme[/...]": "SHA256/RSA" (PKCS#1 v1.5), "MD5andSHA1/RSA" (SSL), "NONE/RSA",
 * "NONE/RawRSA" (no padding), "SHA256/RSA/PSS[/mgfDigest]", "NONE/RSA/PSS/SHA256", "SHA1/X931RSA",
 * "NONE/X931RSA/SHA1", "SHA256/DSA", "SHA256/ECDSA", "NONE/DSA", "NONE/ECDSA". DSA and ECDSA signatures are
 * DER encoded. A "NONE" signature takes the digest (or the data) itself; PSS reads "saltLen" (default: the
 * digest length).
 */
final class Signatures {
  private Signatures() {
  }

  /**
   * Scheme kinds, chosen once by the constructor.
   */
  private static final int PKCS1 = 0;
  private static final int RAW = 1;
  private static final int PSS = 2;
  private static final int X931 = 3;
  private static final int DSA_SIG = 4;
  private static final int ECDSA = 5;

  /** One signature engine: the message digest state plus the key; a fresh bcprov signer per operation. */
  static final class Sig implements Signature {
    private final JcmModule module;
    private final String alg;
    private final int kind;
    /** The message digests (two for MD5andSHA1), none when the input is signed as given. */
    private final String[] digests;
    /** The PSS (MGF1) digest, or the digest a NONE X9.31 input was made with. */
    private final String digest2;
    private final Digest[] md;
    /**
     * Holds the whole message for names without a digest.
     */
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    private AsymmetricKeyParameter key;
    private boolean signing;
    private SecureRandom random;
    private int saltLen = -1;
    /**
     * Signature size in bytes, set by init; 0 before.
     */
    private int size;

    Sig(JcmModule module, String alg) {
      this.module = module;
      this.alg = alg;
      // p[0] is the digest or NONE, p[1] the scheme, and p[2] either PSS or, for NONE X9.31, a
      // digest.
      String[] p = alg == null ? new String[0] : alg.split("/");
      String scheme = p.length > 1 ? p[1] : "";
      boolean none = p.length > 1 && "NONE".equals(p[0]);
      boolean pss = p.length > 2 && "PSS".equals(p[2]);
      if ("RSA".equals(scheme)) {
        kind = pss ? PSS : PKCS1;
      } else if ("RawRSA".equals(scheme) && none) {
        kind = RAW;
      } else if ("X931RSA".equals(scheme)) {
        kind = X931;
      } else if ("DSA".equals(scheme)) {
        kind = DSA_SIG;
      } else if ("ECDSA".equals(scheme)) {
        kind = ECDSA;
      } else {
        throw new NoSuchAlgorithmException("Unknown signature " + alg);
      }
      int n = p.length;
      // Part counts: PSS takes four parts, or three when a digest is named (SHA256/RSA/PSS).
      // NONE/X931RSA/<digest> takes three, and every other name exactly two.
      if (kind == PSS ? n != 4 && (n != 3 || none) : n != (kind == X931 && none ? 3 : 2)) {
        throw new NoSuchAlgorithmException("Unknown signature " + alg);
      }
      // MD5andSHA1 splits into two digests only for PKCS#1. NONE names get no digest.
      digests = none ? new String[0] : "MD5andSHA1".equals(p[0]) && kind == PKCS1 ? new String[] {"MD5", "SHA1"}
          : new String[] {p[0]};
      // For PSS, p[3] is the MGF1 digest, or the message digest when there is no p[3]. For NONE
      // X9.31, p[2] names the digest the input was made with.
      digest2 = kind == PSS ? (p.length > 3 ? p[3] : p[0]) : kind == X931 && none ? p[2] : null;
      if (digest2 != null) {
        // Checks the name now; the result is not kept.
        Digests.bc(digest2);
      }
      md = new Digest[digests.length];
      for (int i = 0; i < md.length; i++) {
        md[i] = Digests.bc(digests[i]);
      }
    }

    @Override
    public void initVerify(PublicKey k) {
      init(k, false, null, null);
    }

    @Override
    public void initVerify(PublicKey k, AlgorithmParams params) {
      init(k, false, params, null);
    }

    @Override
    public void initSign(PrivateKey k) {
      init(k, true, null, null);
    }

    @Override
    public void initSign(PrivateKey k, AlgorithmParams params) {
      init(k, true, params, null);
    }

    @Override
    public void initSign(PrivateKey k, SecureRandom r) {
      init(k, true, null, r);
    }

    @Override
    public void initSign(PrivateKey k, AlgorithmParams params, SecureRandom r) {
      init(k, true, params, r);
    }

    private void init(Key k, boolean sign, AlgorithmParams params, SecureRandom r) {
      // The key must match the scheme's family, be private for signing and be public for
      // verifying.
      AsymmetricKeyParameter c = AsymmetricEngines.bc(k);
      boolean ok = kind == DSA_SIG ? c instanceof DSAKeyParameters
          : kind == ECDSA ? c instanceof ECKeyParameters : c instanceof RSAKeyParameters;
      if (!ok || sign != c.isPrivate()) {
        throw new InvalidKeyException("Wrong key for " + alg);
      }
      key = c;
      signing = sign;
      random = r;
      if (c instanceof RSAKeyParameters) {
        // An RSA signature is the modulus length, for example 256 bytes for 2048 bits.
        size = (((RSAKeyParameters) c).getModulus().bitLength() + 7) / 8;
      } else {
        BigInteger order = c instanceof DSAKeyParameters ? ((DSAKeyParameters) c).getParameters().getQ()
            : ((ECKeyParameters) c).getParameters().getN();
        // A DER upper bound that allows each integer an extra leading zero byte. For a 256-bit
        // order, intLen is 33, content is 2 * (1 + 1 + 33) = 70 and size is 1 + 1 + 70 = 72.
        int intLen = (order.bitLength() + 7) / 8 + 1;
        int content = 2 * (1 + lenOfLen(intLen) + intLen);
        size = 1 + lenOfLen(content) + content;
      }
      reInit(params);
    }

    private static int lenOfLen(int len) {
      // Size of a DER length field: one byte below 128, then one or two more bytes.
      return len < 128 ? 1 : len < 256 ? 2 : 3;
    }

    @Override
    public void reInit(AlgorithmParams params) {
      // A missing saltLen keeps the previous value; -1 means the salt length equals the digest
      // length.
      saltLen = Util.getInt(params, "saltLen", saltLen);
      reset();
    }

    private void reset() {
      for (Digest d : md) {
        d.reset();
      }
      raw.reset();
    }

    @Override
    public void update(byte[] in) {
      update(in, 0, in.length);
    }

    @Override
    public void update(byte[] in, int off, int len) {
      if (key == null) {
        throw new SignatureException("Signature not initialized");
      }
      if (md.length == 0) {
        raw.write(in, off, len);
      }
      for (Digest d : md) {
        d.update(in, off, len);
      }
    }

    /** The digest of the input so far (or the input itself), resetting the state. */
    private byte[] hash() {
      // Raw input is returned and the buffer cleared. On the digest path, bcprov doFinal resets
      // each digest, so both paths leave the state ready for the next message.
      if (md.length == 0) {
        byte[] h = raw.toByteArray();
        reset();
        return h;
      }
      // Several digests are concatenated in name order: MD5 then SHA1 gives 36 bytes.
      ByteArrayOutputStream h = new ByteArrayOutputStream();
      for (Digest d : md) {
        byte[] b = new byte[d.getDigestSize()];
        d.doFinal(b, 0);
        h.write(b, 0, b.length);
      }
      return h.toByteArray();
    }

    /** The bcprov signer for the RSA kinds, fed with hash() instead of the message. */
    private Signer rsaSigner() {
      // d is null for NONE names and for MD5andSHA1, where the signer receives the data or the
      // concatenated hash as is.
      String d = digests.length == 1 ? digests[0] : null;
      switch (kind) {
        case PKCS1:
          // Without a single digest, PKCS#1 pads the input without a DigestInfo. With one digest,
          // Prehash lets RSADigestSigner wrap the precomputed hash in its DigestInfo.
          return d == null ? new GenericSigner(new PKCS1Encoding(new RSABlindedEngine()), new NullDigest())
              : new RSADigestSigner(Prehash.forDigest(Digests.bc(d)));
        case RAW:
          // Raw RSA passes the input to the primitive without padding.
          return new GenericSigner(new RSABlindedEngine(), new NullDigest());
        case PSS:
          // The content digest sets the hash length and the default salt; for SHA256 the salt is
          // 32 bytes unless saltLen is set.
          Digest content = Digests.bc(d == null ? digest2 : d);
          return PSSSigner.createRawSigner(new RSABlindedEngine(), content, Digests.bc(digest2),
              saltLen < 0 ? content.getDigestSize() : saltLen, PSSSigner.TRAILER_IMPLICIT);
        default:
          // X9.31 uses the named digest, or digest2 for NONE names, with Prehash taking hash() as
          // the digest value.
          return new X931Signer(new RSABlindedEngine(), Prehash.forDigest(Digests.bc(d == null ? digest2 : d)));
      }
    }

    private DSA dsa() {
      return kind == DSA_SIG ? new DSASigner() : new ECDSASigner();
    }

    private BigInteger order() {
      return kind == DSA_SIG ? ((DSAKeyParameters) key).getParameters().getQ()
          : ((ECKeyParameters) key).getParameters().getN();
    }

    @Override
    public byte[] sign() {
      if (key == null || !signing) {
        throw new SignatureException("Signature not initialized for signing");
      }
      byte[] h = hash();
      // Randomness for DSA, ECDSA, PSS and blinding comes through AsymmetricEngines.random from
      // the module and the random given to initSign.
      CipherParameters k = new ParametersWithRandom(key, AsymmetricEngines.random(module, random));
      try {
        if (kind == DSA_SIG || kind == ECDSA) {
          DSA s = dsa();
          s.init(true, k);
          BigInteger[] rs = s.generateSignature(h);
          // r and s are DER encoded against the group order.
          return StandardDSAEncoding.INSTANCE.encode(order(), rs[0], rs[1]);
        }
        Signer s = rsaSigner();
        // X9.31 signing uses no randomness, so X931Signer receives the bare key.
        s.init(true, kind == X931 ? key : k);
        s.update(h, 0, h.length);
        return s.generateSignature();
      } catch (org.bouncycastle.crypto.CryptoException | org.bouncycastle.crypto.RuntimeCryptoException
          | IllegalArgumentException | IllegalStateException | IOException e) {
        // bcprov failures surface as a SignatureException carrying their message.
        throw new SignatureException("Signing failed: " + e.getMessage());
      }
    }

    @Override
    public int sign(byte[] out, int off) {
      byte[] s = sign();
      // out must have room for the whole signature from off onward.
      System.arraycopy(s, 0, out, off, s.length);
      return s.length;
    }

    @Override
    public boolean verify(byte[] sig) {
      return verify(sig, 0, sig.length);
    }

    @Override
    public boolean verify(byte[] sig, int off, int len) {
      if (key == null || signing) {
        throw new SignatureException("Signature not initialized for verification");
      }
      // The message state is consumed before the signature is checked, so a failing verify also
      // resets it.
      byte[] h = hash();
      byte[] s = Arrays.copyOfRange(sig, off, off + len);
      try {
        if (kind == DSA_SIG || kind == ECDSA) {
          DSA v = dsa();
          v.init(false, key);
          // Malformed DER makes decode throw, which the catch below turns into false.
          BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(order(), s);
          return v.verifySignature(h, rs[0], rs[1]);
        }
        Signer v = rsaSigner();
        v.init(false, key);
        v.update(h, 0, h.length);
        return v.verifySignature(s);
      } catch (RuntimeException | IOException e) {
        // Any runtime or encoding failure counts as a bad signature rather than an error.
        return false;
      }
    }

    @Override
    public String getAlg() {
      return alg;
    }

    @Override
    public CryptoModule getCryptoModule() {
      return module;
    }

    @Override
    public int getSignatureSize() {
      return size;
    }

    @Override
    public void clearSensitiveData() {
      reset();
      // After clearing, update, sign and verify throw until the next init.
      key = null;
      random = null;
    }

    @Override
    public Object clone() {
      // Rebuilds the engine from the name, then copies the running digest states and buffered
      // input so the clone can finish the message on its own. The key and random are shared
      // references.
      Sig c = new Sig(module, alg);
      for (int i = 0; i < md.length; i++) {
        c.md[i] = Digests.copy(md[i]);
      }
      c.raw.write(raw.toByteArray(), 0, raw.size());
      c.key = key;
      c.signing = signing;
      c.random = random;
      c.saltLen = saltLen;
      c.size = size;
      return c;
    }
  }
}
