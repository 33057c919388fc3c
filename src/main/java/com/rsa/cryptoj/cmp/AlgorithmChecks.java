/*
 * Holds default methods that are all empty or forwarding. Each check passes the name on to exactly
 * one on hook, and every on hook does nothing, so an implementation that overrides nothing accepts
 * every name. Overriding a check replaces the forwarding, so the paired hook stops being called
 * unless the override calls it itself.
 */
package com.rsa.cryptoj.cmp;

/**
 * Checks that CheckedCryptoModule and CheckedKeyBuilder run before each factory call; a check
 * throws to refuse the name. Policies override the checks; event hooks override the on methods,
 * named for the object created, which the checks call by default.
 */
public interface AlgorithmChecks {
  /**
   * The hook each check calls is fixed by its default body shown here; read these pairs before
   * overriding a hook to observe a given check.
   */
  default void checkDigestAlgorithm(String name) { onDigest(name); }
  default void checkMacAlgorithm(String name) { onMac(name); }
  default void checkKeyDerivation(String name) { onKdf(name); }
  default void checkEciesAlgorithm(String name) { onAsymmetricCipher(name); }
  default void checkSymmetricCipher(String name) { onSymmetricCipher(name); }
  default void checkSignatureAlgorithm(String name) { onSignature(name); }
  default void checkKeyPairGenerator(String name) { onKeyAgreement(name); }
  default void checkRandomGenerator(String name) { onRandom(name); }
  default void checkAsymmetricCipher(String name) { onKeyPairGenerator(name); }
  default void checkPasswordBasedKey(String name) { onKeyGenerator(name); }
  default void checkSecretKeyGenerator(String name) { onParamGenerator(name); }
  default void checkKeyWrap(String name) { onKeyWrap(name); }
  default void checkKeyAgreement(String name) { onKeyConfirmation(name); }
  default void checkKeyEncoding(String name) { onSecretKey(name); }
  default void checkSignatureScheme(String name) { onPublicKey(name); }
  default void checkEncoding(String name) { onPrivateKey(name); }
  default void checkParameterGenerator(String name) { onParameters(name); }

  /**
   * Hooks return nothing, so the only way a hook can refuse a name is to throw, as the checks do.
   */
  default void onDigest(String name) { }
  default void onMac(String name) { }
  default void onKdf(String name) { }
  default void onAsymmetricCipher(String name) { }
  default void onSymmetricCipher(String name) { }
  default void onSignature(String name) { }
  default void onKeyAgreement(String name) { }
  default void onRandom(String name) { }
  default void onKeyPairGenerator(String name) { }
  default void onKeyGenerator(String name) { }
  default void onParamGenerator(String name) { }
  default void onKeyWrap(String name) { }
  default void onKeyConfirmation(String name) { }
  default void onSecretKey(String name) { }
  default void onPublicKey(String name) { }
  default void onPrivateKey(String name) { }
  default void onParameters(String name) { }
}
