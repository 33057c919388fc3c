/*
 * Holds the module's key objects and the adapters around them. Every key extends Base, whose clone
 * is a field copy and whose toBc is null. The asymmetric keys keep their values as BigInteger and
 * override toBc to produce bcprov parameters, while Secret and its subclasses hold raw bytes.
 * secretBytes, password, pqg and ec take the module's own objects as they are and rebuild foreign
 * ones from their public getters. clearSensitiveData wipes or nulls private values; after it,
 * isValid on private keys returns false.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SharedSecretKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The module's keys; each asymmetric key converts to its bcprov parameters with toBc(). */
final class Keys {
  private Keys() {
  }

  /** Base of every key: clone() is a field copy, which suits the immutable components. */
  abstract static class Base implements Key {
    @Override
    public Object clone() {
      // Subclasses holding mutable arrays, Secret and Password, override clone to copy them.
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new CryptoException(e.toString());
      }
    }

    /** The bcprov parameters of an asymmetric key; null for a secret key. */
    AsymmetricKeyParameter toBc() {
      return null;
    }
  }

  /** The raw bytes of any secret key (no copy for the module's own keys). */
  static byte[] secretBytes(Key key) {
    // For the module's Secret the internal array itself is returned, so callers must not change or
    // wipe it; other SecretKeys go through getKeyData.
    byte[] b = key instanceof Secret ? ((Secret) key).data
        : key instanceof SecretKey ? ((SecretKey) key).getKeyData() : null;
    if (b == null) {
      throw new InvalidKeyException("A secret key with key data is required");
    }
    return b;
  }

  /** A password key's characters, or a secret key's bytes read as ISO-8859-1 characters. */
  static char[] password(Key key) {
    if (key instanceof PasswordKey) {
      return ((PasswordKey) key).getPassword();
    }
    // ISO-8859-1 maps each byte to the char of the same value, e.g. 0xE9 to 'é', so any byte array
    // converts, one char per byte.
    return new String(secretBytes(key), StandardCharsets.ISO_8859_1).toCharArray();
  }

  /** Secret key bytes. */
  static class Secret extends Base implements SecretKey {
    final String alg;
    byte[] data;

    Secret(String alg, byte[] data) {
      this.alg = alg;
      // The array is kept as passed, not copied; the generators hand over arrays made for this
      // key.
      this.data = data;
    }

    @Override
    public String getAlg() {
      return alg;
    }

    @Override
    public byte[] getKeyData() {
      return Util.copy(data);
    }

    @Override
    public void clearSensitiveData() {
      // data keeps its array after the wipe, so secretBytes still finds it.
      Util.wipe(data);
    }

    @Override
    public Object clone() {
      Secret c = (Secret) super.clone();
      // Each clone gets its own bytes, so clearing one leaves the other usable.
      c.data = Util.copy(data);
      return c;
    }
  }

  /** A password; its key data is the UTF-8 encoding. */
  static final class Password extends Secret implements PasswordKey {
    private char[] password;

    Password(char[] password) {
      // The char array is kept, not copied. data is sized from remaining(), not the buffer's
      // backing array, so it is exact: "é" encodes to 2 bytes, C3 A9.
      super("password", null);
      this.password = password;
      ByteBuffer b = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
      this.data = new byte[b.remaining()];
      b.get(data);
    }

    @Override
    public char[] getPassword() {
      return password.clone();
    }

    @Override
    public void clearSensitiveData() {
      super.clearSensitiveData();
      // getPassword afterwards returns a copy of the zeroed chars.
      Arrays.fill(password, '\0');
    }

    @Override
    public Object clone() {
      Password c = (Password) super.clone();
      // super.clone already copied data; the chars need their own copy as well.
      c.password = password.clone();
      return c;
    }
  }

  /** A secret split into shares; the shares travel in the shared parameters. */
  static final class Shared extends Secret implements SharedSecretKey {
    /**
     * Holds "modulus", "yData" and "digestData" as set by the SSS key generator, which
     * recoverShamir needs.
     */
    private final Params.Input shared;

    Shared(String alg, byte[] data, Params.Input shared) {
      super(alg, data);
      this.shared = shared;
    }

    @Override
    public AlgorithmParams getSharedParams() {
      return shared;
    }

    @Override
    public void clearSensitiveData() {
      super.clearSensitiveData();
      Util.wipe((byte[]) shared.get("modulus"));
      Util.wipe((byte[]) shared.get("digestData"));
    }
  }

  /** RSA public key. */
  static final class RsaPublic extends Base implements RSAPublicKey {
    final BigInteger n;
    final BigInteger e;

    RsaPublic(BigInteger n, BigInteger e) {
      if (n == null || e == null) {
        throw new InvalidKeyException("RSA public key needs n and e");
      }
      this.n = n;
      this.e = e;
    }

    @Override
    public String getAlg() {
      return "RSA";
    }

    @Override
    public BigNum getN() {
      return Util.num(n);
    }

    public BigNum getE() {
      return Util.num(e);
    }

    @Override
    RSAKeyParameters toBc() {
      return new RSAKeyParameters(false, n, e);
    }

    @Override
    public boolean isValid(SecureRandom random) {
      // Accepts odd n of at least 3 (bitLength > 1 rules out 1) and odd e with 1 < e < n; random
      // is not used.
      return n.testBit(0) && n.bitLength() > 1 && e.testBit(0) && e.compareTo(BigInteger.ONE) > 0
          && e.compareTo(n) < 0;
    }

    @Override
    public void clearSensitiveData() {
    }
  }

  /** RSA private key, in n/d form or with its CRT components. */
  static class RsaPrivate extends Base implements RSAPrivateKey {
    BigInteger n;
    /**
     * May be null; the constructor only insists on n and d.
     */
    BigInteger e;
    BigInteger d;
    BigInteger p;
    BigInteger q;
    BigInteger dp;
    BigInteger dq;
    BigInteger qinv;
    /** Further primes of a multi-prime key, each as {r, d, t}; null for two primes. */
    BigInteger[][] others;

    RsaPrivate(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q, BigInteger dp,
        BigInteger dq, BigInteger qinv, BigInteger[][] others) {
      if (n == null || d == null) {
        throw new InvalidKeyException("RSA private key needs n and d");
      }
      this.n = n;
      this.e = e;
      this.d = d;
      this.p = p;
      this.q = q;
      this.dp = dp;
      this.dq = dq;
      this.qinv = qinv;
      this.others = others;
    }

    @Override
    public String getAlg() {
      return "RSA";
    }

    @Override
    public boolean hasCRTInfo() {
      return p != null && q != null && dp != null && dq != null && qinv != null;
    }

    @Override
    public BigNum getN() {
      return Util.num(n);
    }

    @Override
    public BigNum getE() {
      return Util.num(e);
    }

    @Override
    public BigNum getD() {
      return Util.num(d);
    }

    @Override
    public BigNum getP() {
      return Util.num(p);
    }

    @Override
    public BigNum getQ() {
      return Util.num(q);
    }

    @Override
    public BigNum getExpP() {
      return Util.num(dp);
    }

    @Override
    public BigNum getExpQ() {
      return Util.num(dq);
    }

    @Override
    public BigNum getCoeff() {
      return Util.num(qinv);
    }

    /** CRT parameters when the key has them and a public exponent, else n/d parameters. */
    @Override
    RSAKeyParameters toBc() {
      if (d == null) {
        throw new InvalidKeyException("Key has been cleared");
      }
      // RSAPrivateCrtKeyParameters holds only two primes and needs e, so multi-prime keys and keys
      // without e use the n, d form.
      return hasCRTInfo() && e != null && others == null
          ? new RSAPrivateCrtKeyParameters(n, e, d, p, q, dp, dq, qinv)
          : new RSAKeyParameters(true, n, d);
    }

    @Override
    public boolean isValid() {
      // d must lie strictly between 0 and n; a cleared key fails here since d is null.
      if (d == null || d.signum() <= 0 || d.compareTo(n) >= 0) {
        return false;
      }
      if (!hasCRTInfo()) {
        return true;
      }
      // For multi-prime keys the extra primes enter this check only through the product.
      BigInteger prod = p.multiply(q);
      if (others != null) {
        for (BigInteger[] o : others) {
          prod = prod.multiply(o[0]);
        }
      }
      BigInteger one = BigInteger.ONE;
      // Toy example that passes: p = 5, q = 11, n = 55, e = 3, d = 7, dp = 3, dq = 7, qinv = 1,
      // since 11·1 mod 5 = 1 and 3·3 mod 4 = 1.
      return prod.equals(n) && d.mod(p.subtract(one)).equals(dp) && d.mod(q.subtract(one)).equals(dq)
          && q.multiply(qinv).mod(p).equals(one)
          && (e == null || e.multiply(dp).mod(p.subtract(one)).equals(one));
    }

    @Override
    public void clearSensitiveData() {
      // n and e remain, so the public part stays readable.
      d = p = q = dp = dq = qinv = null;
      others = null;
    }
  }

  /** RSA private key made per X9.31 that keeps its four auxiliary primes. */
  static final class RsaX931 extends RsaPrivate implements RSAPrivateKey.Ext {
    private BigInteger[] aux;

    RsaX931(RSAPrivateCrtKeyParameters k, BigInteger[] aux) {
      super(k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(), k.getDP(), k.getDQ(),
          k.getQInv(), null);
      // Order {p1, p2, q1, q2}, as the X9.31 generator passes them.
      this.aux = aux;
    }

    @Override
    public BigNum[] getAuxPrimeInfo() {
      BigNum[] r = new BigNum[aux.length];
      for (int i = 0; i < r.length; i++) {
        r[i] = Util.num(aux[i]);
      }
      return r;
    }

    @Override
    public void clearSensitiveData() {
      super.clearSensitiveData();
      // Replaced by an empty array, so getAuxPrimeInfo then returns zero entries.
      aux = new BigInteger[0];
    }
  }

  /** The module's PQG parameters for any PQGParams (rebuilt from p, q, g when foreign). */
  static Params.Pqg pqg(PQGParams params) {
    if (params instanceof Params.Pqg) {
      // The module's own parameters come back as the same object.
      return (Params.Pqg) params;
    }
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Domain parameters are required");
    }
    // A foreign object keeps only p, q and g; seed, counter and digest are dropped.
    return new Params.Pqg(big(params.getP()), big(params.getQ()), big(params.getG()), null, null, 0, null, 0);
  }

  /** The module's curve parameters for any ECParams (by name when foreign). */
  static Params.Ec ec(ECParams params) {
    if (params instanceof Params.Ec) {
      return (Params.Ec) params;
    }
    // Explicit curves without a name are not accepted; a named one is looked up through
    // Params.Ec.named.
    if (params == null || params.getCurveName() == null) {
      throw new InvalidAlgorithmParameterException("Unsupported curve parameters");
    }
    return Params.Ec.named(params.getCurveName());
  }

  private static BigInteger big(BigNum b) {
    // The octet string is read as unsigned big-endian, and a null BigNum stays null, so a missing
    // q carries through as null.
    return b == null ? null : new BigInteger(1, b.toOctetString());
  }

  /** A discrete-log (DSA or DH) key value with its domain parameters. */
  abstract static class Dl extends Base {
    final String alg;
    BigInteger value;
    final Params.Pqg params;

    Dl(String alg, BigInteger value, Params.Pqg params) {
      if (value == null) {
        throw new InvalidKeyException("Key value is required");
      }
      this.alg = alg;
      this.value = value;
      this.params = params;
    }

    @Override
    public String getAlg() {
      return alg;
    }

    public PQGParams getParams() {
      return params;
    }

    boolean validPublic() {
      BigInteger p = params.p;
      // Checks 1 < y < p - 1 and, when q is known, y^q ≡ 1 mod p, i.e. y lies in the order-q
      // subgroup. Example p = 23, q = 11: y = 2 passes since 2^11 = 2048 = 89·23 + 1.
      return value.compareTo(BigInteger.ONE) > 0 && value.compareTo(p.subtract(BigInteger.ONE)) < 0
          && (params.q == null || value.modPow(params.q, p).equals(BigInteger.ONE));
    }

    boolean validPrivate() {
      // Without q, as for plain DH, the bound falls back to p - 1; a cleared key has a null value
      // and fails.
      BigInteger top = params.q != null ? params.q : params.p.subtract(BigInteger.ONE);
      return value != null && value.signum() > 0 && value.compareTo(top) < 0;
    }
  }

  /** DSA public key. */
  static final class DsaPublic extends Dl implements DSAPublicKey {
    DsaPublic(BigInteger y, Params.Pqg params) {
      super("DSA", y, params);
    }

    @Override
    public BigNum getY() {
      return Util.num(value);
    }

    @Override
    DSAPublicKeyParameters toBc() {
      return new DSAPublicKeyParameters(value, params.toDsa());
    }

    @Override
    public boolean isValid(SecureRandom random) {
      // DSA requires q for the subgroup test, while DhPublic accepts parameters without q.
      return params.q != null && validPublic();
    }

    @Override
    public void clearSensitiveData() {
    }
  }

  /** DSA private key. */
  static final class DsaPrivate extends Dl implements DSAPrivateKey {
    DsaPrivate(BigInteger x, Params.Pqg params) {
      super("DSA", x, params);
    }

    @Override
    public BigNum getX() {
      return Util.num(value);
    }

    @Override
    DSAPrivateKeyParameters toBc() {
      return new DSAPrivateKeyParameters(value, params.toDsa());
    }

    @Override
    public boolean isValid() {
      return params.q != null && validPrivate();
    }

    @Override
    public void clearSensitiveData() {
      // After this isValid returns false; public keys keep their value.
      value = null;
    }
  }

  /** Diffie-Hellman public key. */
  static final class DhPublic extends Dl implements DHPublicKey {
    DhPublic(BigInteger y, Params.Pqg params) {
      super("DH", y, params);
    }

    @Override
    public BigNum getY() {
      return Util.num(value);
    }

    @Override
    DHPublicKeyParameters toBc() {
      return new DHPublicKeyParameters(value, params.toDh());
    }

    @Override
    public boolean isValid(SecureRandom random) {
      return validPublic();
    }

    @Override
    public void clearSensitiveData() {
    }
  }

  /** Diffie-Hellman private key. */
  static final class DhPrivate extends Dl implements DHPrivateKey {
    DhPrivate(BigInteger x, Params.Pqg params) {
      super("DH", x, params);
    }

    @Override
    public BigNum getX() {
      return Util.num(value);
    }

    @Override
    DHPrivateKeyParameters toBc() {
      return new DHPrivateKeyParameters(value, params.toDh());
    }

    @Override
    public boolean isValid() {
      return validPrivate();
    }

    @Override
    public void clearSensitiveData() {
      value = null;
    }
  }

  /** Elliptic-curve public key. */
  static final class EcPublic extends Base implements ECPublicKey {
    final Params.Point w;
    final Params.Ec params;

    EcPublic(org.bouncycastle.math.ec.ECPoint w, Params.Ec params) {
      // The bcprov point is wrapped in Params.Point, and toBc reads it back from w.point.
      this.w = new Params.Point(w);
      this.params = params;
    }

    @Override
    public String getAlg() {
      return "EC";
    }

    @Override
    public ECPoint getPublicPoint() {
      return w;
    }

    @Override
    public ECParams getParams() {
      return params;
    }

    @Override
    ECPublicKeyParameters toBc() {
      return new ECPublicKeyParameters(w.point, params.dom);
    }

    @Override
    public boolean isValid(SecureRandom random) {
      // Rejects the point at infinity; everything else is left to bcprov's ECPoint.isValid.
      return !w.point.isInfinity() && w.point.isValid();
    }

    @Override
    public void clearSensitiveData() {
    }
  }

  /** Elliptic-curve private key. */
  static final class EcPrivate extends Base implements ECPrivateKey {
    BigInteger d;
    final Params.Ec params;

    EcPrivate(BigInteger d, Params.Ec params) {
      if (d == null) {
        throw new InvalidKeyException("Key value is required");
      }
      this.d = d;
      this.params = params;
    }

    @Override
    public String getAlg() {
      return "EC";
    }

    @Override
    public BigNum getD() {
      return Util.num(d);
    }

    @Override
    public ECParams getParams() {
      return params;
    }

    @Override
    ECPrivateKeyParameters toBc() {
      return new ECPrivateKeyParameters(d, params.dom);
    }

    @Override
    public boolean isValid() {
      // d must be in [1, n) with n the curve order; a cleared key has a null d and fails.
      return d != null && d.signum() > 0 && d.compareTo(params.dom.getN()) < 0;
    }

    @Override
    public void clearSensitiveData() {
      d = null;
    }
  }

  /** A public key with its private key. */
  static final class Pair implements KeyPair {
    private final PublicKey pub;
    private final PrivateKey priv;

    Pair(PublicKey pub, PrivateKey priv) {
      // Both keys are stored as given, without copies.
      this.pub = pub;
      this.priv = priv;
    }

    @Override
    public PublicKey getPublic() {
      return pub;
    }

    @Override
    public PrivateKey getPrivate() {
      return priv;
    }
  }
}
