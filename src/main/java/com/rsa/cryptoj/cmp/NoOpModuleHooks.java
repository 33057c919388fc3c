/*
 * A FipsPolicy whose callbacks and checks all do nothing, so a module built with it only
 * delegates, plus any audit forwarding added alongside it. ModuleRegistry uses the shared instance
 * for non-FIPS Java modules and for level 1 in createHooks.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

final class NoOpModuleHooks implements FipsPolicy {
  /**
   * Holds no state, so one shared instance serves every module that needs it.
   */
  static final FipsPolicy INSTANCE = new NoOpModuleHooks();

  @Override
  public FipsContext createContext() {
    // Mode 1 matches the level createHooks maps to this policy, so adaptModule looks up the mode-1
    // module on the other device.
    return FipsContext.createContext(1, 11);
  }

  @Override
  public void onMac(String argAlgorithm) {
  }

  @Override
  public void onSymmetricCipher(String argAlgorithm) {
  }

  @Override
  public void onSignature(String argAlgorithm) {
  }

  @Override
  public void onDigest(String argAlgorithm) {
  }

  @Override
  public void onAsymmetricCipher(String argAlgorithm) {
  }

  @Override
  public void onKeyGenerator(String argAlgorithm) {
  }

  @Override
  public void validateRsaParams(AlgInputParams argInputParams) {
  }

  @Override
  public void validateDhParams(AlgInputParams argInputParams) {
  }

  @Override
  public void checkSigningKey(PrivateKey argKey) {
  }

  @Override
  public void checkPrivateKeyStrength(PrivateKey argKey) {
  }

  @Override
  public void checkPublicKeyStrength(PublicKey argKey) {
  }

  @Override
  public void checkSecretKey(SecretKey argKey) {
  }

  @Override
  public void checkSha1Digest(String argAlgorithm) {
  }

  @Override
  public void onKeyWrap(String argAlgorithm) {
  }

  @Override
  public void onKeyConfirmation(String argAlgorithm) {
  }

  @Override
  public void onKdf(String argAlgorithm) {
  }

  @Override
  public void onKeyPairGenerator(String argAlgorithm) {
  }

  @Override
  public void onRandom(String argAlgorithm) {
  }

  @Override
  public void onKeyAgreement(String argAlgorithm) {
  }

  @Override
  public void onParamGenerator(String argAlgorithm) {
  }

  @Override
  public void onPublicKey(String argAlgorithm) {
  }

  @Override
  public void onPrivateKey(String argAlgorithm) {
  }

  @Override
  public void onSecretKey(String argAlgorithm) {
  }

  @Override
  public void onParameters(String argAlgorithm) {
  }
}
