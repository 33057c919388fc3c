/*
 * Serves as the module's entry point: each factory method hands the algorithm name to the matching
 * engine class, and those classes parse the name and throw for unknown ones. Engines that draw
 * randomness or parameters by default are given this module, so they can reach the shared
 * configuration. The config is the only state kept here, and perform and the default random source
 * both use its one DRBG. Key confirmation is not offered, and the only extra operation supported
 * is producing a GCM nonce.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyConfirmation;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

/** The Java crypto module: every engine computed in Java over bcprov. */
final class JcmModule implements CryptoModule, ModuleOperations {
  /**
   * Shared with the engines given this module; its random() DRBG is created on first use.
   */
  final JcmConfig config;

  JcmModule(JcmConfig config) {
    this.config = config;
  }

  @Override
  public String getDeviceType() {
    return "Java";
  }

  @Override
  public MessageDigest newMessageDigest(String alg) {
    return Digests.newDigest(alg);
  }

  @Override
  public MAC newMAC(String alg) {
    return Macs.newMac(alg);
  }

  @Override
  public KDF newKDF(String alg) {
    return Kdfs.newKdf(alg);
  }

  @Override
  public Cipher newAsymmetricCipher(String alg) {
    return Ciphers.newAsymmetricCipher(this, alg);
  }

  @Override
  public SymmCipher newSymmetricCipher(String alg) {
    return Ciphers.newSymmetricCipher(this, alg);
  }

  @Override
  public Signature newSignature(String alg) {
    // Signatures get the module so they can reach its configuration.
    return new Signatures.Sig(this, alg);
  }

  @Override
  public KeyAgreement newKeyAgreement(String alg) {
    return AsymmetricEngines.newKeyAgreement(alg);
  }

  @Override
  public SecureRandom newSecureRandom(String alg) {
    // Each call builds a new generator over the same configuration, which supplies its entropy.
    return Randoms.newRandom(config, alg);
  }

  @Override
  public KeyPairGenerator newKeyPairGenerator(String alg) {
    return AsymmetricEngines.newKeyPairGenerator(this, alg);
  }

  @Override
  public KeyGenerator newKeyGenerator(String alg) {
    return KeyGenerators.newKeyGenerator(alg);
  }

  @Override
  public AlgParamGenerator newAlgParamGenerator(String alg) {
    return AsymmetricEngines.newAlgParamGenerator(this, alg);
  }

  @Override
  public Cipher newKeyWrapCipher(String alg) {
    return Ciphers.newKeyWrapCipher(this, alg);
  }

  @Override
  public KeyConfirmation newKeyConfirmation(String alg) {
    // Every name is refused, so callers must check for this exception rather than a null result.
    throw new NoSuchAlgorithmException(alg);
  }

  @Override
  public KeyBuilder getKeyBuilder() {
    return JcmKeyBuilder.INSTANCE;
  }

  @Override
  public AlgInputParams newAlgInputParams() {
    return new Params.Input();
  }

  @Override
  public ModuleOperations getModuleOperations() {
    return this;
  }

  /** "gcmIV" gives 12 fresh random bytes for a GCM nonce. */
  @Override
  public Object perform(String op, Object arg) {
    // Any other operation name fails, and arg is ignored for "gcmIV".
    if (!"gcmIV".equals(op)) {
      throw new CryptoException("Unsupported module operation " + op);
    }
    byte[] iv = new byte[12];
    // Draws from the module's shared DRBG, so each call consumes fresh output rather than
    // repeating a nonce.
    config.random().nextBytes(iv);
    return iv;
  }
}
