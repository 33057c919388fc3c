/*
 * Wraps another crypto module so that each object it hands out is first passed through a chain of
 * policy hooks, and object creation can also be audited. The constructor fills one
 * CompositeFipsPolicy with the module's FipsPolicy. When auditing is enabled it also adds a
 * CryptoObjectForwarder, which is registered on the CheckedKeyBuilder as well, so key and
 * parameter creation is reported too. Each factory method runs one hook with the requested
 * algorithm name and then asks the delegate. RSA-family signatures can also be wrapped in
 * VerifyingSignature, which checks each signature it produces against the key's public half before
 * returning it.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.log.CryptoObjectEvent;
import com.rsa.jsafe.log.CryptoObjectEventListener;

public class CheckedCryptoModule implements CryptoModule {

  /**
   * Underlying module. Each factory call is forwarded here after its hook has run, and
   * getDeviceType, newAlgInputParams and getModuleOperations pass straight through with no hook.
   */
  private final CryptoModule delegate;
  private final CheckedKeyBuilder keyBuilder;
  /**
   * Hook chain consulted by every factory method. It holds config and, with auditing on, the
   * forwarder, and both are added in the constructor only.
   */
  private final CompositeFipsPolicy hooks = new CompositeFipsPolicy();
  /**
   * Policy this module was built with. getDeviceInfo derives its FipsContext from it, and
   * ModuleRegistry.adaptModule uses that context to find the matching module on another device.
   */
  private final FipsPolicy config;

  CheckedCryptoModule(CryptoModule argDelegate, FipsPolicy argConfig) {
    delegate = argDelegate;
    // The key builder is wrapped before any listener is known, so its hook chain starts empty and
    // only gains the forwarder below.
    keyBuilder = new CheckedKeyBuilder(delegate.getKeyBuilder());
    config = argConfig;
    // The configured policy goes into the chain first, ahead of any audit forwarder.
    hooks.addPolicy(config);
    if (AuditSettings.isEnabled()) {
      // One forwarder serves both chains, so object events and key events reach the same listener
      // with the same device type.
      CryptoObjectForwarder forwarder =
          new CryptoObjectForwarder(argDelegate.getDeviceType(), AuditSettings.getListener());
      hooks.addPolicy(forwarder);
      keyBuilder.addListener(forwarder);
    }
  }

  @Override
  public String getDeviceType() {
    return delegate.getDeviceType();
  }

  public FipsPolicy getConfig() {
    return config;
  }

  /**
   * Builds a context from the policy rather than storing one, so the result reflects the hooks
   * this module was created with, e.g. mode 1 for NoOpModuleHooks.
   */
  public FipsContext getDeviceInfo() {
    return config.createContext();
  }

  public CryptoModule getDelegate() {
    return delegate;
  }

  @Override
  public MessageDigest newMessageDigest(String argAlgorithm) throws NoSuchAlgorithmException {
    // The hook runs before the delegate is asked, so if it throws, no digest is created; every
    // factory below follows the same order.
    hooks.checkDigestAlgorithm(argAlgorithm);
    return delegate.newMessageDigest(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.MAC newMAC(String argAlgorithm) throws NoSuchAlgorithmException {
    hooks.checkMacAlgorithm(argAlgorithm);
    return delegate.newMAC(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.KDF newKDF(String argAlgorithm) throws NoSuchAlgorithmException {
    hooks.checkKeyDerivation(argAlgorithm);
    return delegate.newKDF(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.Cipher newAsymmetricCipher(String argAlgorithm)
      throws NoSuchAlgorithmException {
    hooks.checkEciesAlgorithm(argAlgorithm);
    return delegate.newAsymmetricCipher(argAlgorithm);
  }

  @Override
  public SymmCipher newSymmetricCipher(String argAlgorithm) throws NoSuchAlgorithmException {
    hooks.checkSymmetricCipher(argAlgorithm);
    return delegate.newSymmetricCipher(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.Signature newSignature(String argAlgorithm) throws NoSuchAlgorithmException {
    hooks.checkSignatureAlgorithm(argAlgorithm);
    Signature sig = delegate.newSignature(argAlgorithm);
    // Self-verification applies only when the system setting is on and the algorithm names an RSA
    // variant. The wrapper is given the delegate's own key builder, so the public key it derives
    // does not pass through this module's hooks or audit forwarder.
    if (SystemSettings.isSignCheck() && isRsaAlgorithm(argAlgorithm)) {
      sig = new VerifyingSignature(sig, argAlgorithm, delegate.getKeyBuilder());
    }
    return sig;
  }

  @Override
  public com.rsa.crypto.KeyAgreement newKeyAgreement(String argAlgorithm)
      throws NoSuchAlgorithmException {
    hooks.checkKeyPairGenerator(argAlgorithm);
    return delegate.newKeyAgreement(argAlgorithm);
  }

  @Override
  public SecureRandom newSecureRandom(String argAlgorithm) throws NoSuchAlgorithmException {
    hooks.checkRandomGenerator(argAlgorithm);
    return delegate.newSecureRandom(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.KeyPairGenerator newKeyPairGenerator(String argAlgorithm)
      throws NoSuchAlgorithmException {
    hooks.checkAsymmetricCipher(argAlgorithm);
    return delegate.newKeyPairGenerator(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.KeyGenerator newKeyGenerator(String argAlgorithm)
      throws NoSuchAlgorithmException {
    hooks.checkPasswordBasedKey(argAlgorithm);
    return delegate.newKeyGenerator(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.AlgParamGenerator newAlgParamGenerator(String argAlgorithm)
      throws NoSuchAlgorithmException {
    hooks.checkSecretKeyGenerator(argAlgorithm);
    return delegate.newAlgParamGenerator(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.Cipher newKeyWrapCipher(String argAlgorithm)
      throws NoSuchAlgorithmException {
    hooks.checkKeyWrap(argAlgorithm);
    return delegate.newKeyWrapCipher(argAlgorithm);
  }

  @Override
  public com.rsa.crypto.KeyConfirmation newKeyConfirmation(String argAlgorithm) {
    // This factory declares no NoSuchAlgorithmException, so any failure from the hook or the
    // delegate must come as an unchecked exception.
    hooks.checkKeyAgreement(argAlgorithm);
    return delegate.newKeyConfirmation(argAlgorithm);
  }

  @Override
  public KeyBuilder getKeyBuilder() {
    // Returns the checked wrapper, not the delegate's builder, so keys made through this module
    // are hooked and audited.
    return keyBuilder;
  }

  @Override
  public AlgInputParams newAlgInputParams() {
    return delegate.newAlgInputParams();
  }

  @Override
  public com.rsa.crypto.ModuleOperations getModuleOperations() {
    return delegate.getModuleOperations();
  }

  /**
   * Looks only at the segment after the first '/', compared case-insensitively: "SHA256/RSA" and
   * "SHA1/x931rsa" give true, "SHA256/ECDSA" gives false. The name must contain at least one '/',
   * or algParts[1] throws ArrayIndexOutOfBoundsException. newSignature evaluates this only when
   * sign checking is on.
   */
  static boolean isRsaAlgorithm(String argAlgorithm) {
    String[] algParts = argAlgorithm.split("/");
    return "RSA".equalsIgnoreCase(algParts[1]) || "X931RSA".equalsIgnoreCase(algParts[1])
        || "RawRSA".equalsIgnoreCase(algParts[1]);
  }

  /**
   * Signature wrapper that verifies every RSA signature it produces with the matching public key
   * before returning it.
   */
  static class VerifyingSignature implements Signature {
    private static final String FAILURE_MESSAGE = "RSA private key operation failed";
    private final String algorithm;
    private final KeyBuilder keyBuilder;
    /**
     * Caller-facing signature; every public call is forwarded to it.
     */
    private Signature signer;
    /**
     * Second signature initialised for verifying with the derived public key. It is null in verify
     * mode, when the key lacks CRT data or a public exponent, and after clearSensitiveData; sign()
     * then returns results unchecked.
     */
    private Signature verifier;

    VerifyingSignature(Signature argSig, String argAlgorithm, KeyBuilder argKeyBuilder) {
      signer = argSig;
      algorithm = argAlgorithm;
      keyBuilder = argKeyBuilder;
    }

    @Override
    public void initVerify(PublicKey argKey)
        throws com.rsa.crypto.InvalidKeyException {
      signer.initVerify(argKey);
      // Verify mode needs no self-check, so any verifier from an earlier initSign is wiped and
      // dropped.
      clearVerifier();
    }

    @Override
    public void initVerify(PublicKey argKey, AlgorithmParams argParms)
        throws com.rsa.crypto.InvalidKeyException,
        InvalidAlgorithmParameterException {
      signer.initVerify(argKey, argParms);
      clearVerifier();
    }

    @Override
    public void initSign(PrivateKey argKey)
        throws com.rsa.crypto.InvalidKeyException {
      signer.initSign(argKey);
      // Each initSign variant rebuilds the verifier only after the signer is initialised; if
      // signer init throws, the old verifier stays as it was.
      prepareVerifier(argKey);
    }

    @Override
    public void initSign(PrivateKey argKey, AlgorithmParams argParms)
        throws com.rsa.crypto.InvalidKeyException,
        InvalidAlgorithmParameterException {
      signer.initSign(argKey, argParms);
      // The same algorithm parameters are given to the verifier so both sides use one
      // configuration.
      setupVerifier(argKey, argParms);
    }

    @Override
    public void initSign(PrivateKey argKey, SecureRandom argRandom)
        throws com.rsa.crypto.InvalidKeyException {
      signer.initSign(argKey, argRandom);
      prepareVerifier(argKey);
    }

    @Override
    public void initSign(PrivateKey argKey, AlgorithmParams argParms, SecureRandom argRandom)
        throws com.rsa.crypto.InvalidKeyException,
        InvalidAlgorithmParameterException {
      signer.initSign(argKey, argParms, argRandom);
      setupVerifier(argKey, argParms);
    }

    @Override
    public void reInit(AlgorithmParams argParms) {
      signer.reInit(argParms);
      // Parameters are mirrored to the verifier only when one exists.
      if (verifier != null) {
        verifier.reInit(argParms);
      }
    }

    @Override
    public void update(byte[] argInput) throws SignatureException {
      // Both objects must see identical bytes in identical order, otherwise the verifier would
      // reject a correct signature.
      signer.update(argInput);
      if (verifier != null) {
        verifier.update(argInput);
      }
    }

    @Override
    public void update(byte[] argInput, int argOffset, int argLength) throws SignatureException {
      signer.update(argInput, argOffset, argLength);
      if (verifier != null) {
        verifier.update(argInput, argOffset, argLength);
      }
    }

    @Override
    public byte[] sign() throws SignatureException {
      // Checks the fresh signature with the public key before releasing it. Any Throwable from
      // verify counts as a mismatch, and then a SignatureException is thrown instead of returning
      // the result, so while a verifier is set the caller receives no unverified signature.
      byte[] result = signer.sign();
      if (verifier != null) {
        boolean verified;
        try {
          verified = verifier.verify(result);
        } catch (Throwable th) {
          verified = false;
        }
        if (!verified) {
          throw new SignatureException(FAILURE_MESSAGE);
        }
      }
      return result;
    }

    @Override
    public int sign(byte[] argSignature, int argOffset) throws SignatureException {
      // Routes through sign() so the self-check still applies. The caller's array must hold
      // result.length bytes from argOffset, or System.arraycopy throws IndexOutOfBoundsException
      // after signing.
      byte[] result = sign();
      System.arraycopy(result, 0, argSignature, argOffset, result.length);
      return result.length;
    }

    @Override
    public boolean verify(byte[] argSignature) throws SignatureException {
      // Verification goes to the signer alone; the verifier is not involved.
      return signer.verify(argSignature);
    }

    @Override
    public boolean verify(byte[] argSignature, int argOffset, int argLength)
        throws SignatureException {
      return signer.verify(argSignature, argOffset, argLength);
    }

    @Override
    public String getAlg() {
      return signer.getAlg();
    }

    @Override
    public CryptoModule getCryptoModule() {
      return signer.getCryptoModule();
    }

    @Override
    public int getSignatureSize() {
      return signer.getSignatureSize();
    }

    @Override
    public void clearSensitiveData() {
      signer.clearSensitiveData();
      // Also drops the verifier, whose state was built from the signing key.
      clearVerifier();
    }

    private void clearVerifier() {
      // Runs at the start of each setupVerifier and on entering verify mode, so a verifier never
      // outlives the key it was built for.
      SecureWipe.INSTANCE.wipe(verifier);
      verifier = null;
    }

    @Override
    public Object clone() {
      VerifyingSignature clone;
      try {
        // super.clone gives a shallow copy. Signer and verifier are then replaced by Cloner.copy
        // results, while algorithm and keyBuilder stay shared.
        clone = (VerifyingSignature) super.clone();
      } catch (CloneNotSupportedException ex) {
        // Turns the checked exception into the library's CryptoException, since clone() declares
        // none.
        throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
      }
      clone.signer = (Signature) Cloner.copy(signer);
      clone.verifier = (Signature) Cloner.copy(verifier);
      return clone;
    }

    private void prepareVerifier(PrivateKey argKey) {
      setupVerifier(argKey, null);
    }

    private void setupVerifier(PrivateKey argKey, AlgorithmParams argParams) {
      clearVerifier();
      // The cast requires an RSAPrivateKey; any other key type throws ClassCastException after the
      // signer has already been initialised.
      RSAPrivateKey key = (RSAPrivateKey) argKey;
      // A public key can only be derived when CRT data and the public exponent e are present;
      // otherwise verifier stays null and signatures from this key are returned unchecked.
      if (key.hasCRTInfo() && key.getE() != null) {
        PublicKey pub = derivePublicKey(key);
        // Verifier comes from the signer's module with the same algorithm string, so it runs the
        // same algorithm as the signer.
        verifier = signer.getCryptoModule().newSignature(algorithm);
        if (argParams != null) {
          verifier.initVerify(pub, argParams);
        } else {
          verifier.initVerify(pub);
        }
      }
    }

    private PublicKey derivePublicKey(RSAPrivateKey key) {
      // Modulus n and exponent e are converted to octet strings, the form newRSAPublicKey takes.
      byte[] n = key.getN().toOctetString();
      byte[] e = key.getE().toOctetString();
      return keyBuilder.newRSAPublicKey(n, e);
    }
  }

  /**
   * Audit hook that turns each creation callback into a CryptoObjectEvent carrying the device
   * type, a fixed category label and the algorithm entry, and passes it to the listener taken from
   * AuditSettings. Its methods do no checking of their own.
   */
  static class CryptoObjectForwarder implements AlgorithmChecks {
    private final CryptoObjectEventListener listener;
    private final String deviceType;

    public CryptoObjectForwarder(String argDeviceType, CryptoObjectEventListener argListener) {
      deviceType = argDeviceType;
      listener = argListener;
    }

    @Override
    public void onMac(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "MAC", entry));
    }

    @Override
    public void onDigest(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Message digest", entry));
    }

    @Override
    public void onSymmetricCipher(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Symmetric Cipher", entry));
    }

    @Override
    public void onAsymmetricCipher(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Asymmetric cipher", entry));
    }

    @Override
    public void onKeyWrap(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Key wrap cipher", entry));
    }

    @Override
    public void onKeyConfirmation(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Key confirmation", entry));
    }

    @Override
    public void onSignature(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Signature", entry));
    }

    @Override
    public void onKdf(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "KDF", entry));
    }

    @Override
    public void onKeyPairGenerator(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Key-Pair generator", entry));
    }

    @Override
    public void onKeyGenerator(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Key generator", entry));
    }

    @Override
    public void onRandom(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Random", entry));
    }

    @Override
    public void onKeyAgreement(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Key agreement", entry));
    }

    @Override
    public void onParamGenerator(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Param generator", entry));
    }

    @Override
    public void onSecretKey(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Secret key", entry));
    }

    @Override
    public void onParameters(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Parameters", entry));
    }

    @Override
    public void onPublicKey(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Public key", entry));
    }

    @Override
    public void onPrivateKey(String entry) {
      listener.objectCreated(new CryptoObjectEvent(deviceType, "Private key", entry));
    }
  }
}
