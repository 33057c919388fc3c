package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.DSAParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Implementation of FIPS140 policy.
 */
public class DefaultFipsPolicy implements FipsPolicy {

  /** If class signatures change reset serial version */
  private static final long serialVersionUID = 7126078004903147652L;

  /** Message thrown with exception when a not allowed algorithm is used. */
  private static final String NOT_ALLOWED_MESSAGE = "Algorithm not allowable in FIPS140 mode: ";

  /** The settings. */
  private final DeviceType settings;

  /** The Constant MIN_RSA_BITS. */
  private static final int MIN_RSA_BITS = 2048;

  /** The Constant MIN_DSA_Q_BITS. */
  private static final int MIN_DSA_Q_BITS = 224;

  /** The Constant MIN_EC_ORDER_BITS. */
  private static final int MIN_EC_ORDER_BITS = 224;

  /** The Constant MIN_DH_Q_BITS. */
  private static final int MIN_DH_Q_BITS = 224;

  /** Smallest accepted public exponent value: (2 ^ 16) + 1 */
  private static final BigInteger MIN_PUBLIC_EXPONENT = new BigInteger("65537");

  /**
   * Instantiates a new default policy.
   */
  public DefaultFipsPolicy(DeviceType settings) {
    this.settings = settings;
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyWrap(java.lang.String)
   */
  @Override
  public void checkKeyWrap(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyAgreement(java.lang.String)
   */
  @Override
  public void checkKeyAgreement(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyDerivation(java.lang.String)
   */
  @Override
  public void checkKeyDerivation(String name) {
    // Only the first "/"-separated segment names the derivation, compared without case, so
    // "scrypt/..." and "SCRYPT" are both rejected and every other name passes.
    String[] arr = name.split("/");
    // in 140 mode not allowed to use scrypt
    if ("scrypt".equalsIgnoreCase(arr[0])) {
      throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
    }
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSignatureScheme(java.lang.String)
   */
  @Override
  public void checkSignatureScheme(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkEncoding(java.lang.String)
   */
  @Override
  public void checkEncoding(String name) {
    // allowed in default 140 settings
  }

  /**
   * Check legacy algorithm; allowed in default 140 settings.
   */
  public void checkLegacyAlgorithm(String type) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyEncoding(java.lang.String)
   */
  @Override
  public void checkKeyEncoding(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkParameterGenerator(java.lang.String)
   */
  @Override
  public void checkParameterGenerator(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkAsymmetricCipher(java.lang.String)
   */
  @Override
  public void checkAsymmetricCipher(String name) {
    // allowed in 140 mode
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkRandomGenerator(java.lang.String)
   */
  @Override
  public void checkRandomGenerator(String name) {
    // The match is the whole name without case; every other generator name passes.
    if (name.equalsIgnoreCase("FIPS186Random")) {
      throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
    }
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyPairGenerator(java.lang.String)
   */
  @Override
  public void checkKeyPairGenerator(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSecretKeyGenerator(java.lang.String)
   */
  @Override
  public void checkSecretKeyGenerator(String name) {
    // allowed in default 140 settings
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkPasswordBasedKey(java.lang.String)
   */
  @Override
  public void checkPasswordBasedKey(String name) {
    // allowed in default 140 settings
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkMacAlgorithm(java.lang.String)
   */
  @Override
  public void checkMacAlgorithm(String name) {
    // For a name like "HMAC/SHA256" the second segment is taken as the digest and judged by the
    // digest rules, so "HMAC/MD5" follows the MD5 rule below. A one-segment name is rejected only
    // if it is Poly1305.
    String[] arr = name.split("/");
    if (arr.length > 1) {
      checkDigestAlgorithm(arr[1]);
    } else {
      if (arr[0].equalsIgnoreCase("Poly1305")) {
        throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
      }
    }
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSymmetricCipher(java.lang.String)
   */
  @Override
  public void checkSymmetricCipher(String name) {
    // x picks the segment that names the base cipher. It is 0 for names with up to four segments
    // and 3 for five or more, so "A/B/C/DES/CBC" checks "DES". The BPS test always looks at
    // segment 1.
    int x = 0;
    String[] arr = name.split("/");
    if (arr.length > 4) {
      x = 3;
    }
    // in 140 mode not allowed to use DES, DESX, RC2, RC4, RC5, ChaCha20 or BPS mode, others allowed
    if ("DES".equalsIgnoreCase(arr[x]) || "DESX".equalsIgnoreCase(arr[x])
        || "RC2".equalsIgnoreCase(arr[x]) || "RC4".equalsIgnoreCase(arr[x])
        || "RC5".equalsIgnoreCase(arr[x]) || "ChaCha20".equalsIgnoreCase(arr[x])
        || "ChaCha20-Poly1305".equalsIgnoreCase(arr[x])
        || (arr.length > 1 && "BPS".equalsIgnoreCase(arr[1]))
    ) {
       throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
    }
  }

  /**
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkEciesAlgorithm(java.lang.String)
   */
  @Override
  public void checkEciesAlgorithm(String name) {
    // in 140 mode not allowed to use ECIES
    if ("ECIES".equalsIgnoreCase(name.split("/")[0])) {
      throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
    }
  }

  // checks the digest parts of the signature algorithm name
  @Override
  public void checkSignatureAlgorithm(String name) {
    // Segment 0 is always checked as a digest. Segment 3 is checked too only when there are
    // exactly four segments, so a name with three or five segments has just its first segment
    // checked.
    String[] arr = name.split("/");
    checkDigestAlgorithm(arr[0]);
    if (arr.length == 4) {
      checkDigestAlgorithm(arr[3]);
    }
  }

  /**
   * Check digest algorithm. in 140 mode not allowed to use MD2, RIPEMD160 or MD5 (unless verified) others allowed
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkDigestAlgorithm(java.lang.String)
   */
  @Override
  public void checkDigestAlgorithm(String name) {
    // MD5 passes only when the JCE check reports verified. MD2 and RIPEMD160 are always rejected.
    // All comparisons ignore case.
    if ("MD5".equalsIgnoreCase(name) && SecurityLevelChecker.isJceVerified()) { // we can use MD5
      return;
    } else {
      if ("MD5".equalsIgnoreCase(name) || "MD2".equalsIgnoreCase(name) || "RIPEMD160".equalsIgnoreCase(name)) {
        throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
      }
    }
  }

  /**
   * Creates the context.
   * @return the FIPS140 context for the 140 settings
   */
  @Override
  public FipsContext createContext() {
    return FipsContext.createContext(FipsContext.MODE_FIPS140, FipsContext.ROLE_USER);
  }

  /* (non-Javadoc)
   * @see com.rsa.cryptoj.cmp.FipsPolicy#validateRsaParams(com.rsa.crypto.AlgInputParams)
   */
  @Override
  @SuppressWarnings("boxing")
  public void validateRsaParams(AlgInputParams params) throws InvalidAlgorithmParameterException {
    // keyBits and keyType are unboxed by the comparisons below, so both must be present in params
    // as Integers.
    Integer keyBits = (Integer)params.get("keyBits");
    // The exponent bytes are read as an unsigned magnitude, so a leading 0xFF byte still gives a
    // positive value.
    BigInteger pubExp = new BigInteger(1, (byte[])params.get("pubExp"));
    Integer keyType = (Integer)params.get("keyType");

    // Only these three sizes pass; 4096 is rejected just like 1536.
    if ((keyBits != 1024) && (keyBits != 2048) && (keyBits != 3072)) {
        throw new InvalidAlgorithmParameterException("Accepted RSA modulus lengths are 1024, 2048 and 3072.");
      }
    // 65537 passes and 3 is rejected. Any larger value passes, whether odd or even.
    if (pubExp.compareTo(MIN_PUBLIC_EXPONENT) < 0) {
      throw new InvalidAlgorithmParameterException("Public exponent must be greater than 65536");
    }

    // Only keyType value 3 is rejected here; every other value passes this check.
    if (keyType == 3) {
      throw new InvalidAlgorithmParameterException("Strong RSA key pair generation requires 2 primes");
    }
  }

  /* (non-Javadoc)
   * @see com.rsa.cryptoj.cmp.FipsPolicy#validateDhParams(com.rsa.crypto.AlgInputParams)
   */
  @Override
  public void validateDhParams(AlgInputParams params) throws InvalidAlgorithmParameterException {
    BigInteger p = null;
    BigInteger q = null;
    // X9.42 and DSA specs carry q and get the sub-prime check. A plain DH spec has no q, so only p
    // is checked. Any other object is rejected.
    Object o = params.get("domainParams");
    if (o instanceof X942DHParameterSpec) {
      p = ((X942DHParameterSpec)o).getP();
      q = ((X942DHParameterSpec)o).getQ();
    } else if (o instanceof DSAParameterSpec) {
      p = ((DSAParameterSpec)o).getP();
      q = ((DSAParameterSpec)o).getQ();
    } else if (o instanceof DHParameterSpec) {
      p = ((DHParameterSpec)o).getP();
    } else {
      throw new InvalidAlgorithmParameterException("Unrecognized parameter instance");
    }
    // keyAlg is read only to build the error text; the 2048-bit floor on p is the same for every
    // algorithm.
    if (p.bitLength() < 2048) {
      throw new InvalidAlgorithmParameterException("Accepted " + params.get("keyAlg") + " prime length is 2048 or higher");
    }
    if (q != null && q.bitLength() < 224) {
      throw new InvalidAlgorithmParameterException("Accepted " + params.get("keyAlg") + " sub-prime length is 224 or higher");
    }
  }

  /**
   * RSA modulus must be at least 2048 bits, DSA q and the EC order at least 224. The algorithm
   * name must match exactly, with case, and keys of any other algorithm pass unchecked.
   */
  @Override
  public void checkSigningKey(PrivateKey key) {
    if (key.getAlg().equals("RSA")) {
      int numBits = ((RSAPrivateKey)key).getN().getBitLength();

      if (numBits < MIN_RSA_BITS) {
        throw new InvalidKeyException("Invalid RSA key for signing; n (" + numBits + ") < " + MIN_RSA_BITS);
      }
    } else if (key.getAlg().equals("DSA")) {
      int numBits = ((DSAPrivateKey)key).getParams().getQ().getBitLength();

      if (numBits < MIN_DSA_Q_BITS) {
        throw new InvalidKeyException("Invalid DSA key for signing; q (" + numBits + ")  < " + MIN_DSA_Q_BITS);
      }
    } else if (key.getAlg().equals("EC")) {
      int numBits = ((ECPrivateKey)key).getParams().getOrder().getBitLength();

      if (numBits < MIN_EC_ORDER_BITS) {
        throw new InvalidKeyException("Invalid EC key for signing; order n (" + numBits + ") < " + MIN_EC_ORDER_BITS);
      }
    }
  }

  /**
   * EC is matched by prefix, so any name starting with "EC" is cast to ECPrivateKey. For DH the
   * strength is the bit length of q, not p. Other algorithms pass.
   */
  @Override
  public void checkPrivateKeyStrength(PrivateKey key) {
    if (key.getAlg().equals("RSA")) {
      checkKeyStrength("RSA", ((RSAPrivateKey)key).getN().getBitLength());
    } else if (key.getAlg().startsWith("EC")) {
      checkKeyStrength("EC", ((ECPrivateKey)key).getParams().getOrder().getBitLength());
    } else if (key.getAlg().equals("DH")) {
      checkKeyStrength("DH", ((DHPrivateKey)key).getParams().getQ().getBitLength());
    }
  }

  /**
   * Only RSA and names starting with "EC" are checked for public keys; DH and others pass.
   */
  @Override
  public void checkPublicKeyStrength(PublicKey key) {
    if (key.getAlg().equals("RSA")) {
      checkKeyStrength("RSA", ((RSAPublicKey)key).getN().getBitLength());
    } else if (key.getAlg().startsWith("EC")) { //$NON-NLS-1$
      checkKeyStrength("EC", ((ECPublicKey)key).getParams().getOrder().getBitLength());
    }
  }

  @Override
  public void checkSecretKey(SecretKey key) {
    // A null key or a key with no algorithm passes without any check.
    if (key != null && key.getAlg() != null) {
      // Triple DES keys with repeated sub-keys are rejected
      if (key.getAlg().equals("DESede") && isWeakTripleDesKey(key)) {
        throw new InvalidKeyException("Invalid Triple DES key for encrypting");
      }
    }
  }

  @Override
  public void checkSha1Digest(String name) {
    // The prefix test is case-sensitive: "SHA1withRSA" is rejected, "sha1" and "SHA-1" pass.
    if (name.startsWith("SHA1")) {
      throw new SecurityException(NOT_ALLOWED_MESSAGE + name);
    }
  }

  /**
   * Check key strength of key using size.
   * 
   * @param keyAlg
   *            the key algorithm
   * @param bits
   *            the size
   */
  @SuppressWarnings("boxing")
  private void checkKeyStrength(String keyAlg, int bits) {
    // The same minimums as for signing keys: RSA n of 2048 bits, EC order and DH q of 224 bits.
    if (keyAlg.equals("RSA")) {
      if (bits < MIN_RSA_BITS) {
        throw new InvalidKeyException("Invalid RSA key for encrypting; n (" + bits + ") < " + MIN_RSA_BITS);
      }
    } else if (keyAlg.equals("EC")) {
      if (bits < MIN_EC_ORDER_BITS) {
        throw new InvalidKeyException("Invalid EC key for encrypting; order n (" + bits + ") < " + MIN_EC_ORDER_BITS);
      }
    } else if (keyAlg.equals("DH") && bits < MIN_DH_Q_BITS) {
      if (bits < MIN_DH_Q_BITS) {
        throw new InvalidKeyException("Invalid DH key for encrypting; subprime q (" + bits + ") < " + MIN_DH_Q_BITS);
      }
    }
  }

  /**
   * Checks if is weak triple des key, i.e. K1 == K2 || K2 == K3 || K1 == K3
   * @param key the key
   * @return true, if is weak triple des key
   */
  // Part of Triple DES weak key checks
  private boolean isWeakTripleDesKey(SecretKey key) {
    // Each sub-key is 8 bytes. K3 is taken as the last 8 bytes, so for a 16-byte key K3 is the
    // same slice as K1, k1EqualsK3 is true and the key is reported weak.
    boolean k1EqualsK3 = ByteArrayUtil.byteRangesEqual(key.getKeyData(), 0, 8, key
      .getKeyData(), key.getKeyData().length - 8, 8);
    boolean k1EqualsK2 = ByteArrayUtil.byteRangesEqual(key.getKeyData(), 0, 8, key
      .getKeyData(), 8, 8);
    boolean k2EqualsK3 = ByteArrayUtil.byteRangesEqual(key.getKeyData(), 8,
      8, key.getKeyData(), key.getKeyData().length - 8, 8);

    return (k1EqualsK2 || k2EqualsK3 || k1EqualsK3);
  }

  /**
   * 
   * SSL override of FIPS140 policy. Allows MD5 and SHA1 digests for use in SSL.
   */
  static class SslFipsPolicy extends DefaultFipsPolicy {

    /** The serial version. */
    private static final long serialVersionUID = 7715351029060942126L;

    /**
     * Instantiates a new ssl policy.
     */
    public SslFipsPolicy(DeviceType settings) {
      super(settings);
    }

    /*
     * @see com.rsa.cryptoj.cmp.DefaultFipsPolicy#checkDigestAlgorithm(java.lang.String)
     */
    @Override
    public void checkDigestAlgorithm(String name) {
      // OK for SSL
      if ("MD5".equalsIgnoreCase(name)) {
        // In the SSL policy MD5 passes whether or not the JCE is verified. Other names go to the
        // base rules, so MD2 and RIPEMD160 stay rejected.
        return;
      }
      super.checkDigestAlgorithm(name);
    }

    /*
     * @see com.rsa.cryptoj.cmp.DefaultFipsPolicy#createContext()
     */
    @Override
    public FipsContext createContext() {
      // Contexts from this policy report SSL mode, which isFipsMode still counts as FIPS140.
      return FipsContext.createContext(FipsContext.MODE_FIPS140_SSL, FipsContext.ROLE_USER);
    }

    /*
     * @see com.rsa.cryptoj.cmp.DefaultFipsPolicy#checkSha1Digest(java.lang.String)
     */
    @Override
    public void checkSha1Digest(String name) {}
  }
}
