/*
 * Turns raw unsigned big-endian byte arrays into the module's key and parameter objects. Most
 * methods convert each component with big and pass them positionally to the matching Keys or
 * Params constructor. Explicit EC curves are built inside explicit, so bcprov's rejection of bad
 * curve values turns into a module parameter error. Point and curve checks come from bcprov when
 * the point or curve is created. The builder holds no state, and one shared instance serves every
 * module.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.Supplier;

import static com.rsa.crypto.jcm.Util.big;

/** Builds the module's keys and domain parameters from unsigned big-endian components. */
final class JcmKeyBuilder implements KeyBuilder {
  /**
   * A stateless singleton; JcmModule.getKeyBuilder hands out this instance.
   */
  static final JcmKeyBuilder INSTANCE = new JcmKeyBuilder();

  private JcmKeyBuilder() {
  }

  @Override
  public SecretKey newSecretKey(byte[] data, int off, int len, String alg) {
    // The key gets its own copy of the given range, so later changes to the caller's array do not
    // reach it.
    return new Keys.Secret(alg, Arrays.copyOfRange(data, off, off + len));
  }

  @Override
  public SecretKey newSecretKey(byte[] data, int off, int len) {
    // No algorithm name is attached to the key.
    return newSecretKey(data, off, len, null);
  }

  @Override
  public SecretKey recoverShamirSecretKey(byte[] modulus, byte[][] xShares, byte[][] yShares, String digest,
      byte[] digestData) {
    return KeyGenerators.recoverShamir(modulus, xShares, yShares, digest, digestData);
  }

  @Override
  public PasswordKey newPasswordKey(char[] password, int off, int len) {
    // Copies the characters so the caller can clear its password array afterwards.
    return new Keys.Password(Arrays.copyOfRange(password, off, off + len));
  }

  @Override
  public RSAPublicKey newRSAPublicKey(byte[] n, byte[] e) {
    return new Keys.RsaPublic(big(n), big(e));
  }

  @Override
  public RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] d) {
    // Only modulus and private exponent are known, so the public exponent, primes and CRT values
    // are left null.
    return new Keys.RsaPrivate(big(n), null, big(d), null, null, null, null, null, null);
  }

  @Override
  public RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dP, byte[] dQ,
      byte[] qInv, byte[][] otherPrimes) {
    BigInteger[][] others = null;
    // A null or empty array means a two-prime key, and others stays null.
    if (otherPrimes != null && otherPrimes.length > 0) {
      // Other primes arrive flattened, so the length must be a multiple of three, e.g. 6 entries
      // give two primes and 4 entries are refused.
      if (otherPrimes.length % 3 != 0) {
        throw new InvalidKeyException("Other primes come as (prime, exponent, coefficient) triples");
      }
      others = new BigInteger[otherPrimes.length / 3][];
      for (int i = 0; i < others.length; i++) {
        others[i] = new BigInteger[] {big(otherPrimes[3 * i]), big(otherPrimes[3 * i + 1]),
            big(otherPrimes[3 * i + 2])};
      }
    }
    return new Keys.RsaPrivate(big(n), big(e), big(d), big(p), big(q), big(dP), big(dQ), big(qInv), others);
  }

  @Override
  public DSAPrivateKey newDSAPrivateKey(byte[] x, PQGParams params) {
    return new Keys.DsaPrivate(big(x), Keys.pqg(params));
  }

  @Override
  public DSAPublicKey newDSAPublicKey(byte[] y, PQGParams params) {
    return new Keys.DsaPublic(big(y), Keys.pqg(params));
  }

  @Override
  public DHPrivateKey newDHPrivateKey(byte[] x, PQGParams params) {
    return new Keys.DhPrivate(big(x), Keys.pqg(params));
  }

  @Override
  public DHPublicKey newDHPublicKey(byte[] y, PQGParams params) {
    return new Keys.DhPublic(big(y), Keys.pqg(params));
  }

  @Override
  public ECPublicKey newECPublicKey(byte[] wx, byte[] wy, ECParams params) {
    Params.Ec ec = Keys.ec(params);
    try {
      // bcprov checks the coordinates when it creates the point, and its refusal is rethrown as an
      // invalid key.
      return new Keys.EcPublic(ec.dom.getCurve().createPoint(big(wx), big(wy)), ec);
    } catch (IllegalArgumentException e) {
      throw new InvalidKeyException("Invalid EC point: " + e.getMessage());
    }
  }

  @Override
  public ECPrivateKey newECPrivateKey(byte[] s, ECParams params) {
    return new Keys.EcPrivate(big(s), Keys.ec(params));
  }

  @Override
  public PQGParams newPQGParams(byte[] p, byte[] q, byte[] g) {
    return new Params.Pqg(big(p), big(q), big(g), null, null, 0, null, 0);
  }

  @Override
  public DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int counter, String digest) {
    return new Params.Dsa(big(p), big(q), big(g), seed, counter, digest);
  }

  @Override
  public DHParams newDHParams(byte[] p, byte[] g, byte[] q, int maxExponentLen) {
    // This form sets only the exponent length bound and leaves j, seed and counter unset; the next
    // overload does the reverse and passes 0 for the bound.
    return new Params.Dh(big(p), big(g), big(q), null, null, 0, maxExponentLen);
  }

  @Override
  public DHParams newDHParams(byte[] p, byte[] g, byte[] q, byte[] j, byte[] seed, int counter) {
    return new Params.Dh(big(p), big(g), big(q), big(j), seed, counter, 0);
  }

  @Override
  public ECParams newECParams(String curveName) {
    return Params.Ec.named(curveName);
  }

  @Override
  public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy, int cofactor,
      byte[] order, String curveSeedDigest, int paramType) {
    // Delegates with no generator seed or generator seed digest.
    return newECParams(p, a, b, curveSeed, gx, gy, cofactor, order, curveSeedDigest, paramType, null, null);
  }

  @Override
  public ECParams newECParams(int m, int[] ks, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy,
      int cofactor, byte[] order, String curveSeedDigest, int paramType) {
    // Delegates with no generator seed or generator seed digest.
    return newECParams(m, ks, a, b, curveSeed, gx, gy, cofactor, order, curveSeedDigest, paramType, null, null);
  }

  @Override
  public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy, int cofactor,
      byte[] order, String curveSeedDigest, int paramType, byte[] genSeed, String genSeedDigest) {
    BigInteger n = big(order);
    // The int cofactor is widened so it can go into the curve and the domain parameters alongside
    // the order.
    BigInteger h = BigInteger.valueOf(cofactor);
    return explicit(() -> new ECCurve.Fp(big(p), big(a), big(b), n, h), gx, gy, n, h, curveSeed, curveSeedDigest,
        paramType, genSeed, genSeedDigest);
  }

  @Override
  public ECParams newECParams(int m, int[] ks, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy,
      int cofactor, byte[] order, String curveSeedDigest, int paramType, byte[] genSeed, String genSeedDigest) {
    BigInteger n = big(order);
    BigInteger h = BigInteger.valueOf(cofactor);
    // Sorted on a copy, so the caller's array is left alone and any order is accepted, e.g. {10,
    // 2, 5} becomes {2, 5, 10}, the ascending order bcprov's F2m constructor takes.
    int[] k = ks.clone();
    Arrays.sort(k);
    // One middle term gives a trinomial basis and three give a pentanomial; any other count cannot
    // describe the reduction polynomial.
    if (k.length != 1 && k.length != 3) {
      throw new InvalidAlgorithmParameterException("Reduction polynomial needs 1 or 3 middle terms");
    }
    // Passed as a supplier so that the curve is created inside explicit's try block.
    return explicit(() -> k.length == 1 ? new ECCurve.F2m(m, k[0], big(a), big(b), n, h)
        : new ECCurve.F2m(m, k[0], k[1], k[2], big(a), big(b), n, h), gx, gy, n, h, curveSeed, curveSeedDigest,
        paramType, genSeed, genSeedDigest);
  }

  /** The curve is built here too, so that bcprov's refusal of its values comes out as a parameter error. */
  private static ECParams explicit(Supplier<ECCurve> newCurve, byte[] gx, byte[] gy, BigInteger n, BigInteger h,
      byte[] curveSeed, String curveSeedDigest, int paramType, byte[] genSeed, String genSeedDigest) {
    try {
      ECCurve curve = newCurve.get();
      // The generator is built on the new curve, so its coordinates are checked there, and
      // curveSeed also becomes the domain's seed.
      ECDomainParameters dom = new ECDomainParameters(curve, curve.createPoint(big(gx), big(gy)), n, h,
          curveSeed);
      return new Params.Ec(dom, null, curveSeed, curveSeedDigest, paramType, genSeed, genSeedDigest);
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new InvalidAlgorithmParameterException("Invalid curve parameters: " + e.getMessage());
    }
  }

  @Override
  public KeyPair newKeyPair(PublicKey pub, PrivateKey priv) {
    return new Keys.Pair(pub, priv);
  }
}
