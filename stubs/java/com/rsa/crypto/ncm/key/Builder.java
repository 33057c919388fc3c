// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: the key builder behind NativeKeyBuilder.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.ncm.NativeCryptoModule;
import com.rsa.crypto.ncm.cert.NativeCert;
import com.rsa.crypto.ncm.cert.NativeCertIterator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** KeyBuilder calls go to the jcm builder, their keys becoming key objects; the rest is here. */
final class Builder implements InvocationHandler {
  private final KeyBuilder jcm;
  private final NativeCryptoModule module;

  Builder(KeyBuilder jcm, NativeCryptoModule module) {
    this.jcm = jcm;
    this.module = module;
  }

  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    try {
      if (m.getDeclaringClass() == Object.class) {
        return m.invoke(this, args);
      }
      if (m.getDeclaringClass() == KeyBuilder.class) {
        Object r = m.invoke(jcm, KeyObject.unwrap(args));
        return r instanceof PublicKey || r instanceof PrivateKey || r instanceof SecretKey
            ? KeyObject.create((Key) r, module, KeyObject.newId(), null) : r;
      }
      return Builder.class.getDeclaredMethod(m.getName(), m.getParameterTypes()).invoke(this, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  NativeKeyIterator findKeys(String alg, byte[] id, String label) {
    List<NativeKey> keys = new ArrayList<>();
    // The search walks a list of objects kept in JVM memory; a native PKCS#11 module would ask the
    // device to find the matching objects instead.
    for (Object o : module.token().objects()) {
      KeyObject k = KeyObject.of(o);
      if (o instanceof PrivateKey && k.matches(id, label)
          && (alg == null || alg.equalsIgnoreCase(((Key) o).getAlg()))) {
        keys.add((NativeKey) o);
      }
    }
    return new NativeKeyIterator(keys);
  }

  NativeCertIterator findCertificates(byte[] id, String label) {
    List<NativeCert> certs = new ArrayList<>();
    for (Object o : module.token().objects()) {
      if (o instanceof NativeCert && ((NativeCert) o).matches(id, label)) {
        certs.add((NativeCert) o);
      }
    }
    return new NativeCertIterator(certs);
  }

  NativeCert newCertificate(byte[] data, int off, int len) {
    return new NativeCert(module.token(), Arrays.copyOfRange(data, off, off + len));
  }

  SecretKey newNativeSecretKey(byte[] key) {
    return (SecretKey) KeyObject.create(jcm.newSecretKey(key, 0, key.length), module, KeyObject.newId(), null);
  }

  /** The key of the given kind and type ("RSA", "EC", or null for any other) with CKA_ID id. */
  private Key find(Class<?> kind, String type, byte[] id) {
    for (Object o : module.token().objects()) {
      if (kind.isInstance(o) && KeyObject.of(o).matches(id, null)) {
        String alg = ((Key) o).getAlg();
        if (type == null ? !alg.equals("RSA") && !alg.equals("EC") : type.equals(alg)) {
          return (Key) o;
        }
      }
    }
    throw new CryptoException("Key not found on the token");
  }

  Key a(byte[] id) {
    return find(SecretKey.class, null, id);
  }

  Key b(byte[] id) {
    return find(PublicKey.class, "RSA", id);
  }

  Key c(byte[] id) {
    return find(PrivateKey.class, "RSA", id);
  }

  Key d(byte[] id) {
    return find(PublicKey.class, "EC", id);
  }

  Key e(byte[] id) {
    return find(PrivateKey.class, "EC", id);
  }

  Key f(byte[] id) {
    return find(PublicKey.class, null, id);
  }

  Key g(byte[] id) {
    return find(PrivateKey.class, null, id);
  }
}
