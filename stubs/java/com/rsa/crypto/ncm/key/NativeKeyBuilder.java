// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: the key builder of the device, which also finds and creates the token's objects.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.ncm.NativeCryptoModule;
import com.rsa.crypto.ncm.cert.NativeCert;
import com.rsa.crypto.ncm.cert.NativeCertIterator;

import java.lang.reflect.Proxy;

/** Builds key objects (not stored until store()) and finds the token's keys and certificates. */
public interface NativeKeyBuilder extends KeyBuilder, e {
  /** The token's private keys of algorithm alg with the given ID and label (null matches any). */
  NativeKeyIterator findKeys(String alg, byte[] id, String label);

  NativeCertIterator findCertificates(byte[] id, String label);

  NativeCert newCertificate(byte[] data, int off, int len);

  SecretKey newNativeSecretKey(byte[] key);

  /** The builder of module, building its keys with the jcm builder. */
  static NativeKeyBuilder create(KeyBuilder jcm, NativeCryptoModule module) {
    return (NativeKeyBuilder) Proxy.newProxyInstance(NativeKeyBuilder.class.getClassLoader(),
        new Class<?>[] {NativeKeyBuilder.class}, new Builder(jcm, module));
  }
}
