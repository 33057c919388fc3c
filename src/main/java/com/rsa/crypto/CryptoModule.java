/*
 * Factory interface through which callers obtain every engine from one module. Each new method
 * takes an algorithm name, and NoSuchAlgorithmException, being a RuntimeException, need not be
 * caught. Keys and domain parameters are built through getKeyBuilder, named parameter sets come
 * from newAlgInputParams, and module-wide operations from getModuleOperations.
 */
package com.rsa.crypto;

/** A crypto module: the factory of every engine, key and parameter object. */
public interface CryptoModule {
  /** The device name, equal to the matching DeviceType's toString(). */
  String getDeviceType();

  MessageDigest newMessageDigest(String alg) throws NoSuchAlgorithmException;

  MAC newMAC(String alg) throws NoSuchAlgorithmException;

  KDF newKDF(String alg) throws NoSuchAlgorithmException;

  Cipher newAsymmetricCipher(String alg) throws NoSuchAlgorithmException;

  SymmCipher newSymmetricCipher(String alg) throws NoSuchAlgorithmException;

  Signature newSignature(String alg) throws NoSuchAlgorithmException;

  KeyAgreement newKeyAgreement(String alg) throws NoSuchAlgorithmException;

  SecureRandom newSecureRandom(String alg) throws NoSuchAlgorithmException;

  KeyPairGenerator newKeyPairGenerator(String alg) throws NoSuchAlgorithmException;

  KeyGenerator newKeyGenerator(String alg) throws NoSuchAlgorithmException;

  AlgParamGenerator newAlgParamGenerator(String alg) throws NoSuchAlgorithmException;

  Cipher newKeyWrapCipher(String alg) throws NoSuchAlgorithmException;

  /**
   * Unlike the other factories, this one declares no exception for an unknown name.
   */
  KeyConfirmation newKeyConfirmation(String alg);

  KeyBuilder getKeyBuilder();

  AlgInputParams newAlgInputParams();

  ModuleOperations getModuleOperations();
}
