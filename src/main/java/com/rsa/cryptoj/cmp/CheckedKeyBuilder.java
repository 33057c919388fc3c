/*
 * Wraps a KeyBuilder so that key and parameter creation is reported to a chain of hooks before the
 * delegate builds the object. Each factory calls one hook with a fixed label: public keys go to
 * checkSignatureScheme, private keys to checkEncoding, secret and password keys to
 * checkKeyEncoding, and domain parameters to checkParameterGenerator, with labels such as "RSA",
 * "DSA", "DH", "EC" or "PQG". The chain is empty when built and only gains entries through
 * addListener, which CheckedCryptoModule calls with its audit forwarder when auditing is enabled.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

class CheckedKeyBuilder implements KeyBuilder {

  private final KeyBuilder delegate;
  /**
   * Unlike CheckedCryptoModule's chain, this one receives no FipsPolicy at construction, only what
   * addListener adds.
   */
  private final CompositeFipsPolicy hooks = new CompositeFipsPolicy();

  CheckedKeyBuilder(KeyBuilder argDelegate) {
    delegate = argDelegate;
  }

  /**
   * Keys built before a listener is added are not reported to it.
   */
  public void addListener(AlgorithmChecks hook) {
    hooks.addPolicy(hook);
  }

  @Override
  public SecretKey newSecretKey(byte[] argKeyBits, int argSize, int argKeyType, String argAlgorithm) {
    // Only this overload forwards the caller's algorithm name to the hook; the others pass fixed
    // labels.
    hooks.checkKeyEncoding(argAlgorithm);
    return delegate.newSecretKey(argKeyBits, argSize, argKeyType, argAlgorithm);
  }

  @Override
  public SecretKey newSecretKey(byte[] argKeyBits, int argSize, int argKeyType) {
    // No algorithm is known here, so an empty label is reported.
    hooks.checkKeyEncoding("");
    return delegate.newSecretKey(argKeyBits, argSize, argKeyType);
  }

  @Override
  public SecretKey recoverShamirSecretKey(byte[] someShares, byte[][] argR, byte[][] argG, String argAlgorithm,
      byte[] argEncodedParms) {
    // Reports an empty label although argAlgorithm is available; the shares and parameters go to
    // the delegate as given.
    hooks.checkKeyEncoding("");
    return delegate.recoverShamirSecretKey(someShares, argR, argG, argAlgorithm, argEncodedParms);
  }

  @Override
  public PasswordKey newPasswordKey(char[] argPwd, int argKeyType, int argFlags) {
    // The password itself is not given to the hooks, only the fixed label "password".
    hooks.checkKeyEncoding("password");
    return delegate.newPasswordKey(argPwd, argKeyType, argFlags);
  }

  @Override
  public RSAPublicKey newRSAPublicKey(byte[] argValue, byte[] argExponent) {
    // Public keys are reported through checkSignatureScheme for every algorithm, including DH and
    // EC.
    hooks.checkSignatureScheme("RSA");
    return delegate.newRSAPublicKey(argValue, argExponent);
  }

  @Override
  public RSAPrivateKey newRSAPrivateKey(byte[] argModulus, byte[] argExponent) {
    // Both RSA private-key overloads report the same label, so the hooks receive nothing that
    // tells a modulus-and-exponent key from a CRT key.
    hooks.checkEncoding("RSA");
    return delegate.newRSAPrivateKey(argModulus, argExponent);
  }

  @Override
  public RSAPrivateKey newRSAPrivateKey(byte[] argModulus, byte[] argPublicExponent, byte[] argExponent,
      byte[] argP, byte[] argQ, byte[] argPExponent, byte[] argQExponent, byte[] argQInverse,
      byte[][] argOtherPrimes) {
    hooks.checkEncoding("RSA");
    return delegate.newRSAPrivateKey(argModulus, argPublicExponent, argExponent, argP, argQ,
        argPExponent, argQExponent, argQInverse, argOtherPrimes);
  }

  @Override
  public DSAPrivateKey newDSAPrivateKey(byte[] argValue, PQGParams argParams) {
    hooks.checkEncoding("DSA");
    return delegate.newDSAPrivateKey(argValue, argParams);
  }

  @Override
  public DSAPublicKey newDSAPublicKey(byte[] argValue, PQGParams argParams) {
    hooks.checkSignatureScheme("DSA");
    return delegate.newDSAPublicKey(argValue, argParams);
  }

  @Override
  public DHPrivateKey newDHPrivateKey(byte[] argValue, PQGParams argParams) {
    hooks.checkEncoding("DH");
    return delegate.newDHPrivateKey(argValue, argParams);
  }

  @Override
  public DHPublicKey newDHPublicKey(byte[] argValue, PQGParams argParams) {
    hooks.checkSignatureScheme("DH");
    return delegate.newDHPublicKey(argValue, argParams);
  }

  @Override
  public ECPublicKey newECPublicKey(byte[] argWx, byte[] argWy, ECParams argParams) {
    hooks.checkSignatureScheme("EC");
    return delegate.newECPublicKey(argWx, argWy, argParams);
  }

  @Override
  public ECPrivateKey newECPrivateKey(byte[] argSvalue, ECParams argParams) {
    hooks.checkEncoding("EC");
    return delegate.newECPrivateKey(argSvalue, argParams);
  }

  @Override
  public PQGParams newPQGParams(byte[] argP, byte[] argQ, byte[] argG) {
    // PQG, DSA and DH parameters each report their own label; all four EC overloads with curve
    // data report "EC" whatever data is passed.
    hooks.checkParameterGenerator("PQG");
    return delegate.newPQGParams(argP, argQ, argG);
  }

  @Override
  public DSAParams newDSAParams(byte[] argP, byte[] argQ, byte[] argG, byte[] argSeed,
      int argCounter, String argAlgorithm) {
    hooks.checkParameterGenerator("DSA");
    return delegate.newDSAParams(argP, argQ, argG, argSeed, argCounter, argAlgorithm);
  }

  @Override
  public DHParams newDHParams(byte[] argP, byte[] argG, byte[] argL, int argFlags) {
    hooks.checkParameterGenerator("DH");
    return delegate.newDHParams(argP, argG, argL, argFlags);
  }

  @Override
  public DHParams newDHParams(byte[] argP, byte[] argG, byte[] argQ, byte[] argJ, byte[] argW,
      int argFlags) {
    hooks.checkParameterGenerator("DH");
    return delegate.newDHParams(argP, argG, argQ, argJ, argW, argFlags);
  }

  @Override
  public ECParams newECParams(String argAlgorithm) {
    // The curve name in argAlgorithm is not passed to the hook.
    hooks.checkParameterGenerator("EC");
    return delegate.newECParams(argAlgorithm);
  }

  @Override
  public ECParams newECParams(byte[] argPrime, byte[] argCurveA, byte[] argCurveB,
      byte[] argBasePointX, byte[] argBasePointY, byte[] argOrder, int argCofactor, byte[] argSeed,
      String argHashAlgo, int argVersion) {
    hooks.checkParameterGenerator("EC");
    return delegate.newECParams(argPrime, argCurveA, argCurveB, argBasePointX, argBasePointY,
        argOrder, argCofactor, argSeed, argHashAlgo, argVersion);
  }

  @Override
  public ECParams newECParams(int argF2nPolyType, int[] argF2nPery, byte[] argCurveA,
      byte[] argCurveB, byte[] argBasePointX, byte[] argBasePointY, byte[] argOrder, int argCofactor,
      byte[] argSeed, String argHashAlgo, int argVersion) {
    hooks.checkParameterGenerator("EC");
    return delegate.newECParams(argF2nPolyType, argF2nPery, argCurveA, argCurveB, argBasePointX,
        argBasePointY, argOrder, argCofactor, argSeed, argHashAlgo, argVersion);
  }

  @Override
  public ECParams newECParams(byte[] argPrime, byte[] argCurveA, byte[] argCurveB,
      byte[] argBasePointX, byte[] argBasePointY, byte[] argOrder, int argCofactor, byte[] argSeed,
      String argHashAlgo, int argKeySize, byte[] argProjPtBx, String argProjModel) {
    hooks.checkParameterGenerator("EC");
    return delegate.newECParams(argPrime, argCurveA, argCurveB, argBasePointX, argBasePointY, argOrder,
        argCofactor, argSeed, argHashAlgo, argKeySize, argProjPtBx, argProjModel);
  }

  @Override
  public ECParams newECParams(int argF2nPolyType, int[] argF2nPery, byte[] argCurveA,
      byte[] argCurveB, byte[] argBasePointX, byte[] argBasePointY, byte[] argOrder, int argCofactor,
      byte[] argSeed, String argHashAlgo, int argKeySize, byte[] argProjPtBx, String argProjModel) {
    hooks.checkParameterGenerator("EC");
    return delegate.newECParams(argF2nPolyType, argF2nPery, argCurveA, argCurveB, argBasePointX,
        argBasePointY, argOrder, argCofactor, argSeed, argHashAlgo, argKeySize, argProjPtBx,
        argProjModel);
  }

  @Override
  public KeyPair newKeyPair(PublicKey argPubKey, PrivateKey argPrivKey) {
    // The only factory that calls no hook, so pairing keys is not reported.
    return delegate.newKeyPair(argPubKey, argPrivKey);
  }
}
