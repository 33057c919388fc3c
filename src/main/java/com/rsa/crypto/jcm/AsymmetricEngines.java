/*
 * Maps algorithm names to the module's key agreements, key pair generators and parameter
 * generators, and runs key agreement on bcprov. Agreement builds a bcprov BasicAgreement from the
 * private key in init. doPhase converts the peer key through bc and stores the shared secret
 * padded to the field size, and getSecret hands out copies. Calls must go init, then doPhase, then
 * getSecret; out of order they throw CryptoException.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.DHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;

/** Factories of the module's key agreements, key pair and parameter generators. */
final class AsymmetricEngines {
  private AsymmetricEngines() {
  }

  /**
   * Names match case-sensitively; "DH" and "X942DH" share the DH path, and "ECDH" and "ECDHC"
   * share the EC one.
   */
  static KeyAgreement newKeyAgreement(String alg) {
    if ("DH".equals(alg) || "X942DH".equals(alg) || "ECDH".equals(alg) || "ECDHC".equals(alg)) {
      return new Agreement(alg);
    }
    throw new NoSuchAlgorithmException("Unknown key agreement " + alg);
  }

  static KeyPairGenerator newKeyPairGenerator(JcmModule module, String alg) {
    if ("RSA".equals(alg) || "DSA".equals(alg) || "DH".equals(alg) || "X942DH".equals(alg) || "EC".equals(alg)) {
      return new KeyPairGenerators.PairGen(module, alg);
    }
    throw new NoSuchAlgorithmException("Unknown key pair generator " + alg);
  }

  static AlgParamGenerator newAlgParamGenerator(JcmModule module, String alg) {
    if ("DSA".equals(alg) || "PQG".equals(alg) || "DH".equals(alg)) {
      return new KeyPairGenerators.ParamGen(module, alg);
    }
    throw new NoSuchAlgorithmException("Unknown parameter generator " + alg);
  }

  /** r as a java.security.SecureRandom, or the module's shared DRBG when r is null. */
  static java.security.SecureRandom random(JcmModule module, SecureRandom r) {
    return Randoms.toJava(r != null ? r : module.config.random());
  }

  /** The bcprov parameters of one of the module's asymmetric keys. */
  static AsymmetricKeyParameter bc(Key key) {
    // A null key, a key of another class, and one whose toBc returns null all become
    // InvalidKeyException.
    AsymmetricKeyParameter p = key instanceof Keys.Base ? ((Keys.Base) key).toBc() : null;
    if (p == null) {
      throw new InvalidKeyException("Not a key of this module: " + (key == null ? null : key.getAlg()));
    }
    return p;
  }

  /** DH (X9.42 DH), ECDH and cofactor ECDH; the secret is padded to the length of p or of the field. */
  static final class Agreement implements KeyAgreement {
    private final String alg;
    private final boolean ec;
    private PrivateKey key;
    private BasicAgreement agree;
    private int size;
    private byte[] secret;

    Agreement(String alg) {
      this.alg = alg;
      this.ec = alg.startsWith("EC");
    }

    @Override
    public void init(PrivateKey k) {
      // Checking the key class first gives an InvalidKeyException instead of a ClassCastException
      // from the casts below.
      if (ec ? !(k instanceof Keys.EcPrivate) : !(k instanceof Keys.DhPrivate)) {
        throw new InvalidKeyException(alg + " needs a " + (ec ? "EC" : "DH") + " private key");
      }
      // Only ECDHC multiplies by the cofactor; DH and X942DH both use the plain DH agreement.
      agree = "ECDHC".equals(alg) ? new ECDHCBasicAgreement() : ec ? new ECDHBasicAgreement() : new DHBasicAgreement();
      agree.init(bc(k));
      // bcprov's field size is in bytes: 256 for a 2048-bit p, 32 for P-256.
      size = agree.getFieldSize();
      key = k;
      // Dropping the old secret makes getSecret fail until doPhase runs for the new key.
      secret = null;
    }

    @Override
    public void doPhase(PublicKey pub, boolean lastPhase) {
      if (agree == null) {
        throw new CryptoException("Key agreement not initialized");
      }
      if (ec ? !(pub instanceof Keys.EcPublic) : !(pub instanceof Keys.DhPublic)) {
        throw new InvalidKeyException(alg + " needs a " + (ec ? "EC" : "DH") + " public key");
      }
      try {
        AsymmetricKeyParameter peer = bc(pub);
        // bcprov's DH agreement rejects a peer whose DHParameters differ from its own. Rebuilding
        // the peer on ours makes them equal, while a different p or g is left for bcprov to
        // refuse.
        if (!ec) {
          // A peer key on the same p and g agrees even when it does not carry q and j.
          DHParameters mine = ((DHPrivateKeyParameters) bc(key)).getParameters();
          DHPublicKeyParameters theirs = (DHPublicKeyParameters) peer;
          if (mine.getP().equals(theirs.getParameters().getP()) && mine.getG().equals(theirs.getParameters().getG())) {
            peer = new DHPublicKeyParameters(theirs.getY(), mine);
          }
        }
        secret = Util.bytes(agree.calculateAgreement(peer), size);
      } catch (IllegalArgumentException | IllegalStateException e) {
        throw new InvalidKeyException(e.getMessage());
      }
    }

    @Override
    public byte[] getSecret() {
      if (secret == null) {
        throw new CryptoException("No shared secret computed");
      }
      // A copy, so the caller may wipe the returned array without touching the stored secret.
      return secret.clone();
    }

    @Override
    public String getAlg() {
      return alg;
    }

    @Override
    public void clearSensitiveData() {
      Util.wipe(secret);
      secret = null;
      key = null;
      // With agree null, doPhase and getSecret throw until init runs again.
      agree = null;
    }

    @Override
    public Object clone() {
      // The copy is re-initialized from the same private key, so it gets its own bcprov agreement
      // rather than sharing this one.
      Agreement c = new Agreement(alg);
      if (key != null) {
        c.init(key);
      }
      c.secret = Util.copy(secret);
      return c;
    }
  }
}
