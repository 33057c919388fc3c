// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: the device module. It computes with the Java module (jcm); keys handed to its engines
// are the token's key objects, which are unwrapped to the jcm keys they hold.
package com.rsa.crypto.ncm;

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
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;
import com.rsa.crypto.ncm.key.AttributedKeyGenerator;
import com.rsa.crypto.ncm.key.KeyObject;
import com.rsa.crypto.ncm.key.KeyPairGeneratorImpl;
import com.rsa.crypto.ncm.key.NativeKeyBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** The native device, or a session on a token when token is set. */
public class NativeCryptoModule implements CryptoModule, b {
  private final CryptoModule jcm;
  private final String deviceType;
  private final Token token;
  private final NativeKeyBuilder keyBuilder;
  private volatile boolean closed;

  NativeCryptoModule(CryptoModule jcm, String deviceType, Token token) {
    this.jcm = jcm;
    this.deviceType = deviceType;
    this.token = token;
    this.keyBuilder = NativeKeyBuilder.create(jcm.getKeyBuilder(), this);
  }

  /** The token of the open session. */
  public Token token() {
    if (closed) {
      throw new CryptoException("Session closed");
    }
    if (token == null) {
      throw new CryptoException("No token");
    }
    return token;
  }

  public void closeSession() {
    closed = true;
  }

  @Override
  public void g() {
    closeSession();
  }

  @Override
  public String getDeviceType() {
    return deviceType;
  }

  /** An engine of the jcm module taking the jcm keys held by token key objects. */
  private <T> T engine(T target, Class<T> type) {
    // Unlike a native PKCS#11 module, where the device computes with its key objects, each engine
    // here runs in the Java module on the plain keys that KeyObject.unwrap takes out of the
    // token's objects.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), KeyObject.interfaces(target), (p, m, args) -> {
      Object r;
      try {
        r = m.invoke(target, KeyObject.unwrap(args));
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      return r == jcm ? this : m.getName().equals("clone") ? engine(type.cast(r), type) : r;
    }));
  }

  @Override
  public MessageDigest newMessageDigest(String alg) {
    return jcm.newMessageDigest(alg);
  }

  @Override
  public MAC newMAC(String alg) {
    return engine(jcm.newMAC(alg), MAC.class);
  }

  @Override
  public KDF newKDF(String alg) {
    return engine(jcm.newKDF(alg), KDF.class);
  }

  @Override
  public Cipher newAsymmetricCipher(String alg) {
    return engine(jcm.newAsymmetricCipher(alg), Cipher.class);
  }

  @Override
  public SymmCipher newSymmetricCipher(String alg) {
    return engine(jcm.newSymmetricCipher(alg), SymmCipher.class);
  }

  @Override
  public Signature newSignature(String alg) {
    return engine(jcm.newSignature(alg), Signature.class);
  }

  @Override
  public KeyAgreement newKeyAgreement(String alg) {
    return engine(jcm.newKeyAgreement(alg), KeyAgreement.class);
  }

  @Override
  public SecureRandom newSecureRandom(String alg) {
    return jcm.newSecureRandom(alg);
  }

  @Override
  public KeyPairGenerator newKeyPairGenerator(String alg) {
    return new KeyPairGeneratorImpl(jcm.newKeyPairGenerator(alg), this);
  }

  @Override
  public KeyGenerator newKeyGenerator(String alg) {
    return new AttributedKeyGenerator(jcm.newKeyGenerator(alg), this);
  }

  @Override
  public AlgParamGenerator newAlgParamGenerator(String alg) {
    return jcm.newAlgParamGenerator(alg);
  }

  @Override
  public Cipher newKeyWrapCipher(String alg) {
    return engine(jcm.newKeyWrapCipher(alg), Cipher.class);
  }

  @Override
  public KeyConfirmation newKeyConfirmation(String alg) {
    return jcm.newKeyConfirmation(alg);
  }

  @Override
  public KeyBuilder getKeyBuilder() {
    return keyBuilder;
  }

  @Override
  public AlgInputParams newAlgInputParams() {
    return jcm.newAlgInputParams();
  }

  @Override
  public ModuleOperations getModuleOperations() {
    return jcm.getModuleOperations();
  }
}
