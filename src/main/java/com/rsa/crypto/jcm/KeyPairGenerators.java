/*
 * Builds asymmetric key pairs and FIPS 186 domain parameters. PairGen.initialize must precede
 * generate: for RSA it parses size, public exponent, key type and optional X9.31 start values, for
 * DSA, DH and EC it checks and keeps the domain parameters. generate turns the module random into
 * a java.security.SecureRandom through AsymmetricEngines.random. It hands DSA, DH, EC and
 * two-prime RSA to bcprov generators, and builds three-prime and X9.31 RSA keys itself with the
 * helpers nextPrime, lcm, randomBits and randomStart, wrapping every result in the Keys types.
 * ParamGen drives bcprov's DSAParametersGenerator and returns DsaDh or X9.42 DH parameters.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.DHKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DHKeyGenerationParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

import static java.math.BigInteger.ONE;

/** Key pair generators (RSA, DSA, DH, EC) and FIPS 186 domain parameter generators. */
final class KeyPairGenerators {
  private KeyPairGenerators() {
  }

  /**
   * Used as the certainty for isProbablePrime and bcprov, so a composite passes with probability
   * at most 2^-100.
   */
  private static final int CERTAINTY = 100;
  private static final BigInteger F4 = BigInteger.valueOf(65537);

  /**
   * FIPS 186 parameters with their seed and counter; as DH parameters they carry j = (p - 1) / q, so the "DSA"
   * generator serves DSA and X9.42 DH alike.
   */
  static final class DsaDh extends Params.Pqg implements DSAParams, DHParams {
    DsaDh(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter, String digest) {
      // Example: p = 23, q = 11 gives j = 2.
      super(p, q, g, p.subtract(ONE).divide(q), seed, counter, digest, 0);
    }
  }

  /**
   * Key pairs. RSA reads "keyBits", "pubExp" (default 65537) and "keyType": 0 gives an X9.31 key with its four
   * auxiliary primes (also whenever "startVals" {Xp1, Xp2, Xp, Xq1, Xq2, Xq} is given), 1 a key of two random
   * primes, 2 a three-prime key. DSA and DH take PQGParams, EC takes ECParams.
   */
  static final class PairGen implements KeyPairGenerator {
    private final JcmModule module;
    private final String alg;
    private AlgorithmParams params;
    private SecureRandom random;
    /**
     * Stays 0 until an RSA initialize; generate reads params == null with bits == 0 as not
     * initialized.
     */
    private int bits;
    private BigInteger e;
    private int keyType;
    private BigInteger[] start;

    PairGen(JcmModule module, String alg) {
      this.module = module;
      this.alg = alg;
    }

    @Override
    public void initialize(AlgorithmParams p, SecureRandom r) {
      if ("RSA".equals(alg)) {
        // Defaults to 2048 bits when "keyBits" is absent.
        bits = Util.getInt(p, "keyBits", 2048);
        byte[] pe = Util.getBytes(p, "pubExp");
        e = pe == null ? F4 : Util.big(pe);
        keyType = Util.getInt(p, "keyType", 0);
        byte[][] sv = Util.get(p, "startVals", byte[][].class);
        // Accepts 256 bits or more, an odd exponent of at least 3 (1 is odd but one bit long),
        // keyType 0 to 2, and exactly six start values when any are given.
        if (bits < 256 || !e.testBit(0) || e.bitLength() < 2 || keyType < 0 || keyType > 2
            || sv != null && sv.length != 6) {
          throw new InvalidAlgorithmParameterException("Invalid RSA key generation parameters");
        }
        // Reset so start values from an earlier initialize do not carry into a call without them.
        start = null;
        if (sv != null) {
          start = new BigInteger[6];
          for (int i = 0; i < 6; i++) {
            start[i] = Util.big(sv[i]);
          }
        }
      } else if ("EC".equals(alg) ? !(p instanceof ECParams) : !(p instanceof PQGParams)
          || "DSA".equals(alg) && ((PQGParams) p).getQ() == null) {
        // The ternary binds last: EC needs ECParams, DSA and DH need PQGParams, DSA also with a q,
        // and the cast runs only after instanceof succeeded.
        throw new InvalidAlgorithmParameterException(alg + " key generation needs domain parameters");
      }
      params = p;
      random = r;
    }

    @Override
    public KeyPair generate() {
      if (params == null && bits == 0) {
        throw new CryptoException("Key pair generator not initialized");
      }
      java.security.SecureRandom r = AsymmetricEngines.random(module, random);
      if ("RSA".equals(alg)) {
        // Start values force X9.31 whatever keyType says.
        return start != null || keyType == 0 ? x931(r) : keyType == 1 ? twoPrime(r) : threePrime(r);
      } else if ("DSA".equals(alg)) {
        Params.Pqg pqg = Keys.pqg((PQGParams) params);
        DSAKeyPairGenerator g = new DSAKeyPairGenerator();
        g.init(new DSAKeyGenerationParameters(r, pqg.toDsa()));
        AsymmetricCipherKeyPair kp = g.generateKeyPair();
        return new Keys.Pair(new Keys.DsaPublic(((DSAPublicKeyParameters) kp.getPublic()).getY(), pqg),
            new Keys.DsaPrivate(((DSAPrivateKeyParameters) kp.getPrivate()).getX(), pqg));
      } else if ("EC".equals(alg)) {
        Params.Ec ec = Keys.ec((ECParams) params);
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(ec.dom, r));
        AsymmetricCipherKeyPair kp = g.generateKeyPair();
        return new Keys.Pair(new Keys.EcPublic(((ECPublicKeyParameters) kp.getPublic()).getQ(), ec),
            new Keys.EcPrivate(((ECPrivateKeyParameters) kp.getPrivate()).getD(), ec));
      }
      // Any algorithm other than RSA, DSA and EC reaches here and is generated as DH.
      Params.Pqg pqg = Keys.pqg((PQGParams) params);
      DHKeyPairGenerator g = new DHKeyPairGenerator();
      g.init(new DHKeyGenerationParameters(r, pqg.toDh()));
      AsymmetricCipherKeyPair kp = g.generateKeyPair();
      return new Keys.Pair(new Keys.DhPublic(((DHPublicKeyParameters) kp.getPublic()).getY(), pqg),
          new Keys.DhPrivate(((DHPrivateKeyParameters) kp.getPrivate()).getX(), pqg));
    }

    private KeyPair twoPrime(java.security.SecureRandom r) {
      RSAKeyPairGenerator g = new RSAKeyPairGenerator();
      // The exponent is the one parsed in initialize, and both keys take it from e.
      g.init(new RSAKeyGenerationParameters(e, r, bits, CERTAINTY));
      RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) g.generateKeyPair().getPrivate();
      return new Keys.Pair(new Keys.RsaPublic(k.getModulus(), e), new Keys.RsaPrivate(k.getModulus(), e,
          k.getExponent(), k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv(), null));
    }

    /** Three random primes; the third comes as (r, d mod (r - 1), (pq)^-1 mod r). */
    private KeyPair threePrime(java.security.SecureRandom r) {
      // Worked sizes: 2048 bits gives primes of 682, 682 and 684 bits, the third taking the
      // leftover bits.
      BigInteger[] pr = new BigInteger[3];
      BigInteger n;
      do {
        for (int i = 0; i < 3; i++) {
          int b = i < 2 ? bits / 3 : bits - 2 * (bits / 3);
          do {
            // Each p - 1 must be coprime to e so that e is invertible modulo the lcm below.
            pr[i] = BigInteger.probablePrime(b, r);
          } while (!pr[i].subtract(ONE).gcd(e).equals(ONE));
        }
        // Primes of 682, 682 and 684 bits multiply to 2046 to 2048 bits, so the draw repeats until
        // n has exactly bits bits and the primes differ.
        n = pr[0].multiply(pr[1]).multiply(pr[2]);
      } while (n.bitLength() != bits || pr[0].equals(pr[1]) || pr[0].equals(pr[2]) || pr[1].equals(pr[2]));
      BigInteger lcm = lcm(lcm(pr[0].subtract(ONE), pr[1].subtract(ONE)), pr[2].subtract(ONE));
      // d is taken modulo lcm(p-1, q-1, r-1), which gives a smaller exponent than the product of
      // the three.
      BigInteger d = e.modInverse(lcm);
      BigInteger[][] others = {{pr[2], d.mod(pr[2].subtract(ONE)), pr[0].multiply(pr[1]).modInverse(pr[2])}};
      return new Keys.Pair(new Keys.RsaPublic(n, e), new Keys.RsaPrivate(n, e, d, pr[0], pr[1],
          d.mod(pr[0].subtract(ONE)), d.mod(pr[1].subtract(ONE)), pr[1].modInverse(pr[0]), others));
    }

    /**
     * ANSI X9.31 (FIPS 186-4 B.3.6): p and q each from a start value and two auxiliary primes, with
     * p = 1 mod 2p1, p = -1 mod p2. Start values are drawn at random unless "startVals" gave them.
     */
    private KeyPair x931(java.security.SecureRandom r) {
      // For 2048 bits p and q both get 1024; for 2049, p gets the extra bit (1025 and 1024).
      int pBits = (bits + 1) / 2;
      int qBits = bits - pBits;
      // The auxiliary size never exceeds qBits/2 - 10: 2048 bits give min(141, 502) = 141, 256
      // bits give min(101, 54) = 54.
      int aux = Math.min(bits >= 3072 ? 171 : bits >= 2048 ? 141 : 101, qBits / 2 - 10);
      // For a 1024-bit q this is 2^924; below 100 bits it falls to 1.
      BigInteger minDiff = ONE.shiftLeft(Math.max(0, qBits - 100));
      for (;;) {
        // Index order follows startVals: s[0..2] build p, s[3..5] build q.
        BigInteger[] s = start != null ? start : new BigInteger[] {randomBits(aux, r), randomBits(aux, r),
            randomStart(pBits, r), randomBits(aux, r), randomBits(aux, r), randomStart(qBits, r)};
        BigInteger[] p = x931Prime(s[0], s[1], s[2], pBits);
        BigInteger[] q = x931Prime(s[3], s[4], s[5], qBits);
        // x931Prime returns null when its auxiliary primes clash or no prime fits the bit length;
        // equal p and q are refused too.
        boolean ok = p != null && q != null && !p[0].equals(q[0]);
        if (ok && start == null) {
          // Distance checks run only on random start values; caller-given values skip them.
          ok = s[2].subtract(s[5]).abs().compareTo(minDiff) > 0 && p[0].subtract(q[0]).abs().compareTo(minDiff) > 0;
        }
        if (!ok) {
          // Given start values give the same result on every try, so a retry could not help.
          if (start != null) {
            throw new InvalidAlgorithmParameterException("No X9.31 primes from the start values");
          }
          continue;
        }
        BigInteger n = p[0].multiply(q[0]);
        BigInteger d = e.modInverse(lcm(p[0].subtract(ONE), q[0].subtract(ONE)));
        RSAPrivateCrtKeyParameters k = new RSAPrivateCrtKeyParameters(n, e, d, p[0], q[0],
            d.mod(p[0].subtract(ONE)), d.mod(q[0].subtract(ONE)), q[0].modInverse(p[0]));
        // Auxiliary primes are stored as {p1, p2, q1, q2}.
        return new Keys.Pair(new Keys.RsaPublic(n, e), new Keys.RsaX931(k, new BigInteger[] {p[1], p[2], q[1], q[2]}));
      }
    }

    /** {prime, aux1, aux2} from start values x1, x2, x (FIPS 186-4 C.9), or null when it would pass 2^bits. */
    private BigInteger[] x931Prime(BigInteger x1, BigInteger x2, BigInteger x, int pBits) {
      BigInteger r1 = nextPrime(x1);
      BigInteger r2 = nextPrime(x2);
      BigInteger r1x2 = r1.shiftLeft(1);
      // Both values are prime, so the gcd differs from 1 only when r2 is 2 or equals r1.
      if (!r1x2.gcd(r2).equals(ONE)) {
        return null;
      }
      BigInteger step = r1x2.multiply(r2);
      // rr = (r2^-1 mod 2r1)·r2 - (2r1^-1 mod r2)·2r1 satisfies rr ≡ 1 mod 2r1 and rr ≡ -1 mod r2.
      // Example r1 = 3, r2 = 5: 5·5 - 1·6 = 19, and 19 mod 6 = 1, 19 mod 5 = 4.
      BigInteger rr = r2.modInverse(r1x2).multiply(r2).subtract(r1x2.modInverse(r2).multiply(r1x2));
      // y starts at the least value >= x with y ≡ rr mod step, and adding step keeps both
      // congruences. With x = 100, step = 30, rr = 19: (19 - 100) mod 30 = 9, so y runs 109, 139,
      // ... while it fits in pBits bits.
      for (BigInteger y = x.add(rr.subtract(x).mod(step)); y.bitLength() <= pBits; y = y.add(step)) {
        if (y.subtract(ONE).gcd(e).equals(ONE) && y.isProbablePrime(CERTAINTY)) {
          return new BigInteger[] {y, r1, r2};
        }
      }
      return null;
    }

    @Override
    public void clearSensitiveData() {
      // generate then throws until initialize runs again; e and keyType keep their values.
      params = null;
      random = null;
      start = null;
      bits = 0;
    }

    @Override
    public Object clone() {
      try {
        // A field copy: the start array and random source are shared with the clone.
        return super.clone();
      } catch (CloneNotSupportedException ex) {
        throw new CryptoException(ex.toString());
      }
    }
  }

  private static BigInteger nextPrime(BigInteger x) {
    // Returns x itself when it is already probably prime, else the next probable prime above it.
    return x.isProbablePrime(CERTAINTY) ? x : x.nextProbablePrime();
  }

  private static BigInteger lcm(BigInteger a, BigInteger b) {
    // Dividing before multiplying keeps the intermediate no larger than the result.
    return a.divide(a.gcd(b)).multiply(b);
  }

  private static BigInteger randomBits(int bits, java.security.SecureRandom r) {
    // Setting the top bit fixes the length: 141 bits gives a value in [2^140, 2^141).
    return new BigInteger(bits, r).setBit(bits - 1);
  }

  /** A random value in [sqrt(2) * 2^(bits - 1), 2^bits). */
  private static BigInteger randomStart(int bits, java.security.SecureRandom r) {
    // floor(sqrt(2^(2 bits - 1))) + 1 is the least integer above sqrt(2)·2^(bits-1); smaller draws
    // are rejected, and about 29 % of draws pass.
    BigInteger min = ONE.shiftLeft(2 * bits - 1).sqrt().add(ONE);
    BigInteger x;
    do {
      x = new BigInteger(bits, r);
    } while (x.compareTo(min) < 0);
    return x;
  }

  /**
   * FIPS 186 p, q, g with seed and counter from "primeLen", "subprimeLen" (default 160, 224 or 256 by the prime
   * length) and "digest" (default the SHA of the subprime length). "DSA" and "PQG" give {@link DsaDh}, "DH"
   * X9.42 DHParams.
   */
  static final class ParamGen implements AlgParamGenerator {
    private final JcmModule module;
    private final String alg;
    private int pLen;
    private int qLen;
    private String digest;
    private SecureRandom random;

    ParamGen(JcmModule module, String alg) {
      this.module = module;
      this.alg = alg;
    }

    @Override
    public void initGen(AlgInputParams p, SecureRandom r) {
      // A missing "primeLen" stays 0 and fails the size check below.
      pLen = Util.getInt(p, "primeLen", 0);
      qLen = Util.getInt(p, "subprimeLen", pLen <= 1024 ? 160 : pLen <= 2048 ? 224 : 256);
      digest = Util.get(p, "digest", String.class);
      if (digest == null) {
        // Example: a 224-bit subprime with no digest name gives "SHA224".
        digest = qLen == 160 ? "SHA1" : "SHA" + qLen;
      }
      // The digest must be at least as long as the subprime: SHA1's 160 bits fit a 160-bit q but
      // not a 224-bit one.
      if (pLen < 512 || qLen < 160 || qLen >= pLen || Digests.bc(digest).getDigestSize() * 8 < qLen) {
        throw new InvalidAlgorithmParameterException("Invalid sizes for parameter generation");
      }
      random = r;
    }

    /** FIPS 186-3 for 1024, 2048 and 3072 bits (or any digest but SHA1), else FIPS 186-2 with SHA1. */
    @Override
    public AlgorithmParams generate() {
      // pLen is 0 until initGen has read a prime length.
      if (pLen == 0) {
        throw new CryptoException("Parameter generator not initialized");
      }
      java.security.SecureRandom r = AsymmetricEngines.random(module, random);
      DSAParameters dp;
      try {
        // Example: 2048 bits takes the FIPS 186-3 path; 1024 with SHA1, or 1536 with any digest,
        // takes FIPS 186-2, which needs a 160-bit q.
        if (pLen % 1024 == 0 && pLen <= 3072 && (pLen > 1024 || !"SHA1".equals(digest))) {
          DSAParametersGenerator g = new DSAParametersGenerator(Digests.bc(digest));
          g.init(new DSAParameterGenerationParameters(pLen, qLen, CERTAINTY, r));
          dp = g.generateParameters();
        } else {
          if (qLen != 160) {
            throw new InvalidAlgorithmParameterException("FIPS 186-2 parameters need a 160-bit subprime");
          }
          DSAParametersGenerator g = new DSAParametersGenerator(new SHA1Digest());
          // This init, with a size and no subprime length, selects bcprov's FIPS 186-2 generation
          // with SHA1.
          g.init(pLen, CERTAINTY, r);
          dp = g.generateParameters();
        }
      } catch (IllegalArgumentException | IllegalStateException ex) {
        // Size and state errors from bcprov surface as parameter errors.
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
      DSAValidationParameters v = dp.getValidationParameters();
      if ("DH".equals(alg)) {
        // Argument order here is p, g, q, j, unlike DsaDh's p, q, g.
        return new Params.Dh(dp.getP(), dp.getG(), dp.getQ(), dp.getP().subtract(ONE).divide(dp.getQ()),
            v.getSeed(), v.getCounter(), 0);
      }
      return new DsaDh(dp.getP(), dp.getQ(), dp.getG(), v.getSeed(), v.getCounter(), digest);
    }
  }
}
