// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: generates secret keys on the token with the jcm generator; with CKA_TOKEN true the key is
// stored on the token.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.NativeCryptoModule;

/** A secret key generator of the device taking PKCS#11 attributes. */
public class AttributedKeyGenerator implements KeyGenerator {
  private final KeyGenerator jcm;
  private final NativeCryptoModule module;
  private boolean onToken;

  public AttributedKeyGenerator(KeyGenerator jcm, NativeCryptoModule module) {
    this.jcm = jcm;
    this.module = module;
  }

  /** Only CKA_TOKEN (1) changes what the stand-in does. */
  public void setAttribute(int code, boolean flag) {
    if (code == 1) {
      onToken = flag;
    }
  }

  @Override
  public void initialize(AlgInputParams params) throws InvalidAlgorithmParameterException {
    jcm.initialize(params);
  }

  @Override
  public SecretKey generate(int keyBits, SecureRandom random) {
    SecretKey key = (SecretKey) KeyObject.create(jcm.generate(keyBits, random), module, KeyObject.newId(), null);
    if (onToken) {
      ((NativeKey) key).store();
    }
    return key;
  }

  @Override
  public void clearSensitiveData() {
    jcm.clearSensitiveData();
  }
}
