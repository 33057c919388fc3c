package com.rsa.crypto;

/** Builds keys and domain parameters from their encoded (unsigned big-endian) components. */
public interface KeyBuilder {
  /**
   * Takes len bytes of data starting at off.
   */
  SecretKey newSecretKey(byte[] data, int off, int len, String alg);

  SecretKey newSecretKey(byte[] data, int off, int len);

  /** Rebuilds a secret from the x and y values of its shares. */
  SecretKey recoverShamirSecretKey(byte[] modulus, byte[][] xShares, byte[][] yShares, String digest,
      byte[] digestData);

  PasswordKey newPasswordKey(char[] password, int off, int len);

  RSAPublicKey newRSAPublicKey(byte[] n, byte[] e);

  /**
   * A private key without CRT data, built from the modulus and private exponent only.
   */
  RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] d);

  /** otherPrimes may be null. */
  RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dP,
      byte[] dQ, byte[] qInv, byte[][] otherPrimes);

  DSAPrivateKey newDSAPrivateKey(byte[] x, PQGParams params);

  DSAPublicKey newDSAPublicKey(byte[] y, PQGParams params);

  DHPrivateKey newDHPrivateKey(byte[] x, PQGParams params);

  DHPublicKey newDHPublicKey(byte[] y, PQGParams params);

  /**
   * wx and wy are the affine coordinates, unsigned big-endian.
   */
  ECPublicKey newECPublicKey(byte[] wx, byte[] wy, ECParams params);

  /**
   * s is the private scalar, unsigned big-endian.
   */
  ECPrivateKey newECPrivateKey(byte[] s, ECParams params);

  /**
   * Plain p, q and g, without seed, counter or digest.
   */
  PQGParams newPQGParams(byte[] p, byte[] q, byte[] g);

  /** seed and digest may be null. */
  DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int counter, String digest);

  /** q may be null; maxExponentLen is the private value length in bits, or 0. */
  DHParams newDHParams(byte[] p, byte[] g, byte[] q, int maxExponentLen);

  /** X9.42 parameters; j and seed may be null. */
  DHParams newDHParams(byte[] p, byte[] g, byte[] q, byte[] j, byte[] seed, int counter);

  /** A named curve ("P256", ...). */
  ECParams newECParams(String curveName);

  /**
   * Explicit prime curve. Components are unsigned big-endian; paramType is 1 named, 2 explicit,
   * 3 implicit.
   */
  ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy,
      int cofactor, byte[] order, String curveSeedDigest, int paramType);

  /** Characteristic-2 curve of degree m; ks holds the middle terms of the polynomial, reversed. */
  ECParams newECParams(int m, int[] ks, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy,
      int cofactor, byte[] order, String curveSeedDigest, int paramType);

  /** As above, with the seed and digest the generator was derived from. */
  ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy,
      int cofactor, byte[] order, String curveSeedDigest, int paramType, byte[] genSeed,
      String genSeedDigest);

  /**
   * The binary-field counterpart of the genSeed variant above.
   */
  ECParams newECParams(int m, int[] ks, byte[] a, byte[] b, byte[] curveSeed, byte[] gx, byte[] gy,
      int cofactor, byte[] order, String curveSeedDigest, int paramType, byte[] genSeed,
      String genSeedDigest);

  /**
   * Pairs two existing keys into one KeyPair.
   */
  KeyPair newKeyPair(PublicKey pub, PrivateKey priv);
}
