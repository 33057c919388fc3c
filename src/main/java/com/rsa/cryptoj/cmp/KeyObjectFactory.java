/*
 * Chooses which key class wraps a module key, based on substrings of the algorithm name, whether
 * the module is PKCS#11 and, for some algorithms, whether the key is a PKCS#11 key. Public keys go
 * to the X.509-style holders and private keys to the PKCS#8-style holders; createKeyObject
 * dispatches between the two by the key's type.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;

public class KeyObjectFactory
{
    public static NativePublicKeyHolder createPublicKey(String algorithm, PublicKey key, CryptoModule device) {
        // Computed once and reused by every algorithm branch below.
        boolean pkcs11 = Pkcs11KeyUtil.isPkcs11Module(device);

        // The substring tests run in order, so the first match wins: ECDSA and ECDH both contain
        // EC and land in the EC branch before the DH or DSA checks are reached. A null algorithm
        // throws NullPointerException on contains.
        if (algorithm.contains("RSA")) {
            if (pkcs11) {
                return new RsaPublicKeyImpl.RsaPkcs11PublicKey(key, algorithm, device);
            }
            return new RsaPublicKeyImpl(key, algorithm, device);
        }
        if (algorithm.contains("EC")) {
            // For EC, a Pkcs11PublicKey also selects the PKCS#11 class even when the module is not
            // PKCS#11; RSA and DSA test only the module.
            if (pkcs11 || key instanceof Pkcs11PublicKey) {
                return new EcPublicKeyImpl.EcPkcs11PublicKey(key, device);
            }
            return new EcPublicKeyImpl(key, device);
        }
        if (algorithm.contains("DH")) {
            // DH keys never get a PKCS#11 subclass, whatever the module.
            return new DhPublicKeyImpl(key, device);
        }
        if (algorithm.contains("DSA")) {
            if (pkcs11) {
                return new DsaPublicKeyImpl.DsaPkcs11PublicKey(key, device);
            }
            return new DsaPublicKeyImpl(key, device);
        }
        // An algorithm naming none of RSA, EC, DH or DSA yields null, not an exception.
        return null;
    }

    public static NativePrivateKeyHolder createPrivateKey(String algorithm, PrivateKey key, CryptoModule device) {
        boolean pkcs11 = Pkcs11KeyUtil.isPkcs11Module(device);

        if (algorithm.contains("RSA")) {
            // A PKCS#11 RSA private key always gets the CRT PKCS#11 class, so its CRT getters may
            // return null if the key has no CRT info.
            if (key instanceof Pkcs11PrivateKey) {
                return new RsaPrivateCrtKeyImpl.RsaPkcs11PrivateCrtKey(key, algorithm, device);
            }
            // Any other RSA key must be a module RSAPrivateKey; keys without CRT info get the
            // non-CRT classes so the CRT getters are not exposed.
            if (!((RSAPrivateKey) key).hasCRTInfo()) {
                if (pkcs11) {
                    return new RsaPrivateKeyImpl.RsaPkcs11PrivateKey(key, algorithm, device);
                }
                return new RsaPrivateKeyImpl(key, algorithm, device);
            }
            if (pkcs11) {
                return new RsaPrivateCrtKeyImpl.RsaPkcs11PrivateCrtKey(key, algorithm, device);
            }
            return new RsaPrivateCrtKeyImpl(key, algorithm, device);
        }
        if (algorithm.contains("EC")) {
            if (pkcs11 || key instanceof Pkcs11PrivateKey) {
                return new EcPrivateKeyImpl.EcPkcs11PrivateKey(key, device);
            }
            return new EcPrivateKeyImpl(key, device);
        }
        if (algorithm.contains("DH")) {
            return new DhPrivateKeyImpl(key, device);
        }
        if (algorithm.contains("DSA")) {
            if (pkcs11 || key instanceof Pkcs11PrivateKey) {
                return new DsaPrivateKeyImpl.DsaPkcs11PrivateKey(key, device);
            }
            return new DsaPrivateKeyImpl(key, device);
        }
        return null;
    }

    /** Wraps a module key as a public or private key object, by the kind of the key. */
    public static Object createKeyObject(String algorithm, com.rsa.crypto.Key key, CryptoModule device) {
        // A key that is not a PublicKey is cast to PrivateKey, so a key of neither kind throws
        // ClassCastException here.
        return key instanceof PublicKey ? createPublicKey(algorithm, (PublicKey) key, device)
                : createPrivateKey(algorithm, (PrivateKey) key, device);
    }
}
