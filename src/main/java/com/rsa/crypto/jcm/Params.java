/*
 * Holds the module's parameter objects. One is a copyable name-to-value map for algorithm inputs.
 * Another holds finite-field domain parameters (p, q, g and their generation extras) shared by DSA
 * and Diffie-Hellman, and can turn itself into bcprov DSAParameters or DHParameters. The last
 * holds elliptic-curve domain parameters and points. These classes wrap bcprov values behind the
 * module's BigNum and byte-array accessors, and named curves are resolved through bcprov's curve
 * tables and cached per requested name.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHValidationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.field.PolynomialExtensionField;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The module's parameter objects: name-keyed input parameters and domain parameters. */
final class Params {
  private Params() {
  }

  /** Map-backed AlgInputParams. */
  static final class Input implements AlgInputParams, Cloneable {
    private HashMap<String, Object> values = new HashMap<>();

    @Override
    public Object get(String name) {
      return values.get(name);
    }

    @Override
    public void set(String name, Object value) {
      values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Input clone() {
      try {
        Input c = (Input) super.clone();
        // Copies the map itself so a set on either copy stays private to it; the stored values
        // remain shared.
        c.values = (HashMap<String, Object>) values.clone();
        return c;
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** p, q, g with the optional X9.42 / FIPS 186 extras; q, j and seed may be null. */
  static class Pqg implements PQGParams {
    final BigInteger p;
    final BigInteger q;
    final BigInteger g;
    final BigInteger j;
    final byte[] seed;
    final int counter;
    final String digest;
    final int maxExpLen;

    Pqg(BigInteger p, BigInteger q, BigInteger g, BigInteger j, byte[] seed, int counter,
        String digest, int maxExpLen) {
      // Only p and g are checked here; subclasses add their own requirements, such as Dsa
      // requiring q.
      if (p == null || g == null) {
        throw new InvalidAlgorithmParameterException("p and g are required");
      }
      this.p = p;
      this.q = q;
      this.g = g;
      this.j = j;
      this.seed = Util.copy(seed);
      this.counter = counter;
      this.digest = digest;
      this.maxExpLen = maxExpLen;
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
    public BigNum getG() {
      return Util.num(g);
    }

    @Override
    public BigNum getOrder() {
      // For these groups the order is q itself, the same value getQ returns.
      return Util.num(q);
    }

    @Override
    public int getFieldSize() {
      return p.bitLength();
    }

    public byte[] getSeed() {
      return Util.copy(seed);
    }

    public int getCounter() {
      return counter;
    }

    public BigNum getJ() {
      return Util.num(j);
    }

    public int getMaxExponentLen() {
      return maxExpLen;
    }

    /** The digest the FIPS 186 parameters were generated with, or null. */
    public String getDigest() {
      return digest;
    }

    DSAParameters toDsa() {
      // Validation data (seed and counter) is attached only when a seed was supplied.
      return new DSAParameters(p, q, g, seed == null ? null : new DSAValidationParameters(seed, counter));
    }

    DHParameters toDh() {
      // bcprov's DHParameters takes (p, g, q, m, l, j, validation). Here m, the minimum
      // private-value length, is 0, and l, the private-value length, is maxExpLen.
      return new DHParameters(p, g, q, 0, maxExpLen, j,
          seed == null ? null : new DHValidationParameters(seed, counter));
    }

    @Override
    public int hashCode() {
      // Hashes only p, q and g; the seed, counter and other extras do not affect it.
      return Objects.hash(p, q, g);
    }
  }

  /** DSA parameters. */
  static final class Dsa extends Pqg implements DSAParams {
    Dsa(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter, String digest) {
      super(p, q, g, null, seed, counter, digest, 0);
      // q is checked after super runs, so a missing p or g is reported first.
      if (q == null) {
        throw new InvalidAlgorithmParameterException("q is required");
      }
    }
  }

  /** Diffie-Hellman parameters (PKCS#3 when q is null, else X9.42). */
  static final class Dh extends Pqg implements DHParams {
    Dh(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, int counter, int maxExpLen) {
      super(p, q, g, j, seed, counter, null, maxExpLen);
    }
  }

  /** Elliptic-curve domain parameters, named or explicit. */
  static final class Ec implements ECParams {
    /**
     * Resolved curves keyed by the name exactly as requested, so "P256" and "P-256" get separate
     * entries; access is guarded by the synchronized named.
     */
    private static final Map<String, Ec> NAMED = new HashMap<>();
    final ECDomainParameters dom;
    final String name;
    final byte[] curveSeed;
    final String curveSeedDigest;
    final int paramType;
    final byte[] genSeed;
    final String genSeedDigest;

    Ec(ECDomainParameters dom, String name, byte[] curveSeed, String curveSeedDigest, int paramType,
        byte[] genSeed, String genSeedDigest) {
      this.dom = dom;
      this.name = name;
      this.curveSeed = Util.copy(curveSeed);
      this.curveSeedDigest = curveSeedDigest;
      this.paramType = paramType;
      this.genSeed = Util.copy(genSeed);
      this.genSeedDigest = genSeedDigest;
    }

    /** A NIST curve by its short name ("P256", "K163", "B571", ...) or another named curve. */
    static synchronized Ec named(String curveName) {
      Ec ec = NAMED.get(curveName);
      if (ec == null) {
        // Inserts a dash after the first character unless one is already there, so "P256" becomes
        // "P-256". Other names change too: "brainpoolP256r1" becomes "b-rainpoolP256r1", which
        // misses the NIST lookup and takes the fallback below.
        String nist = curveName.length() > 1 && curveName.charAt(1) != '-'
            ? curveName.charAt(0) + "-" + curveName.substring(1) : curveName;
        X9ECParameters x9 = NISTNamedCurves.getByName(nist);
        String canonical = curveName;
        // The fallback looks up bcprov's general table under the original name. If that curve's
        // OID is also a NIST curve, the NIST name without its dash becomes canonical, so
        // "secp256r1" is reported as "P256".
        if (x9 == null) {
          x9 = ECNamedCurveTable.getByName(curveName);
          ASN1ObjectIdentifier oid = x9 == null ? null : ECNamedCurveTable.getOID(curveName);
          String n = oid == null ? null : NISTNamedCurves.getName(oid);
          canonical = n == null ? curveName : n.replace("-", "");
        } else {
          canonical = nist.replace("-", "");
        }
        if (x9 == null) {
          throw new InvalidAlgorithmParameterException("Unknown curve " + curveName);
        }
        // Named curves get paramType 1 and SHA1 as the curve-seed digest when bcprov supplies a
        // seed; no generator seed is recorded.
        ec = new Ec(new ECDomainParameters(x9), canonical, x9.getSeed(), x9.getSeed() == null ? null : "SHA1",
            1, null, null);
        NAMED.put(curveName, ec);
      }
      return ec;
    }

    @Override
    public String getCurveName() {
      return name;
    }

    @Override
    public int getCofactor() {
      return dom.getH().intValue();
    }

    @Override
    public BigNum getOrder() {
      return Util.num(dom.getN());
    }

    @Override
    public int getFieldSize() {
      return dom.getCurve().getFieldSize();
    }

    @Override
    public byte[] getCurveSeed() {
      return Util.copy(curveSeed);
    }

    @Override
    public BigNum getPrime() {
      // Only prime-field curves have a prime; binary-field curves return null and describe their
      // field through getMidTerms.
      return ECAlgorithms.isFpCurve(dom.getCurve()) ? Util.num(dom.getCurve().getField().getCharacteristic()) : null;
    }

    @Override
    public int[] getMidTerms() {
      if (ECAlgorithms.isFpCurve(dom.getCurve())) {
        return null;
      }
      // bcprov lists the reduction polynomial's exponents in ascending order, including 0 and the
      // degree. The middle ones are returned highest first, so {0, 3, 6, 7, 163} gives {7, 6, 3},
      // and a trinomial {0, k, m} gives {k}.
      int[] e = ((PolynomialExtensionField) dom.getCurve().getField()).getMinimalPolynomial().getExponentsPresent();
      int[] k = new int[e.length - 2];
      for (int i = 0; i < k.length; i++) {
        k[i] = e[e.length - 2 - i];
      }
      return k;
    }

    @Override
    public BigNum getA() {
      return Util.num(dom.getCurve().getA().toBigInteger());
    }

    @Override
    public BigNum getB() {
      return Util.num(dom.getCurve().getB().toBigInteger());
    }

    @Override
    public ECPoint getBase() {
      return new Point(dom.getG());
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hash follow the bcprov domain parameters alone; name, seeds and paramType
      // play no part.
      return o instanceof Ec && dom.equals(((Ec) o).dom);
    }

    @Override
    public int hashCode() {
      return dom.hashCode();
    }
  }

  /** A point on a curve, normalized to affine coordinates. */
  static final class Point implements ECPoint {
    final org.bouncycastle.math.ec.ECPoint point;

    Point(org.bouncycastle.math.ec.ECPoint point) {
      // Normalizing to affine form is what lets getX and getY read the affine coordinates.
      this.point = point.normalize();
    }

    private int len() {
      // Coordinate length in bytes, the field size rounded up: 521 bits give 66 bytes.
      return (point.getCurve().getFieldSize() + 7) / 8;
    }

    @Override
    public byte[] getX() {
      return Util.bytes(point.getAffineXCoord().toBigInteger(), len());
    }

    @Override
    public byte[] getY() {
      return Util.bytes(point.getAffineYCoord().toBigInteger(), len());
    }

    @Override
    public byte[] getEncoded() {
      // Uncompressed encoding: the byte 0x04 followed by X and Y.
      return point.getEncoded(false);
    }
  }
}
