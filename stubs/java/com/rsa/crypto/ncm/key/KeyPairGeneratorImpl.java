// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: generates key pairs on the token with the jcm generator; with CKA_TOKEN true the pair
// is stored on the token, else it is a pair of session objects.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.NativeCryptoModule;

import java.util.HashMap;
import java.util.Map;

/** A key pair generator of the device taking PKCS#11 attributes. */
public class KeyPairGeneratorImpl implements KeyPairGenerator, n {
  private final KeyPairGenerator jcm;
  private final NativeCryptoModule module;
  private final Map<Integer, Object> attributes = new HashMap<>();

  public KeyPairGeneratorImpl(KeyPairGenerator jcm, NativeCryptoModule module) {
    this.jcm = jcm;
    this.module = module;
  }

  public void setAttribute(int attributeId, boolean value) {
    a(attributeId, value);
  }

  /** CKA_TOKEN (1), CKA_LABEL (3) and CKA_ID (0x102) are kept; other attributes are accepted. */
  @Override
  public void a(int attributeId, Object value) {
    attributes.put(attributeId, value);
  }

  @Override
  public void initialize(AlgorithmParams params, SecureRandom random) throws InvalidAlgorithmParameterException {
    jcm.initialize(params, random);
  }

  @Override
  public KeyPair generate() {
    KeyPair pair = jcm.generate();
    byte[] id = attributes.get(0x102) instanceof byte[] ? (byte[]) attributes.get(0x102) : KeyObject.newId();
    String label = (String) attributes.get(3);
    PublicKey pub = (PublicKey) KeyObject.create(pair.getPublic(), module, id, label);
    PrivateKey priv = (PrivateKey) KeyObject.create(pair.getPrivate(), module, id, label);
    if (Boolean.TRUE.equals(attributes.get(1))) {
      ((NativeKey) pub).store();
      ((NativeKey) priv).store();
    }
    return KeyObject.pair(pub, priv);
  }

  @Override
  public void clearSensitiveData() {
    jcm.clearSensitiveData();
  }

  @Override
  public Object clone() {
    KeyPairGeneratorImpl copy = new KeyPairGeneratorImpl((KeyPairGenerator) jcm.clone(), module);
    copy.attributes.putAll(attributes);
    return copy;
  }
}
