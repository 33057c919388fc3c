/*
 * Supplies fixed 4-byte big-endian PKCS#11 class and type markers and assembles key IDs from them.
 * It also rebuilds a private key inside another module from its readable components. Each getter
 * returns the same array instance on every call, which the reference comparisons by callers depend
 * on.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.RSAPrivateKey;

/**
 * PKCS#11 object class and key type markers (CK_ULONG values, 4 bytes big-endian), key IDs, and
 * the copying of keys into a module. Callers compare the markers by reference.
 */
public final class KeyAttributes {
    /**
     * Shared, not copied: writing into an array returned by a getter changes the marker for every
     * caller.
     */
    private static final byte[] PRIVATE_KEY_CLASS = {0, 0, 0, 3};
    private static final byte[] PUBLIC_KEY_CLASS = {0, 0, 0, 2};
    private static final byte[] SECRET_KEY_CLASS = {0, 0, 0, 4};
    private static final byte[] RSA_KEY_TYPE = {0, 0, 0, 0};
    private static final byte[] DSA_KEY_TYPE = {0, 0, 0, 1};
    private static final byte[] EC_KEY_TYPE = {0, 0, 0, 3};
    private static final byte[] AES_KEY_TYPE = {0, 0, 0, 0x1f};
    private static final byte[] GENERIC_SECRET_KEY_TYPE = {0, 0, 0, 0x10};

    private KeyAttributes() {
    }

    public static byte[] privateKeyClass() {
        return PRIVATE_KEY_CLASS;
    }

    public static byte[] publicKeyClass() {
        return PUBLIC_KEY_CLASS;
    }

    public static byte[] secretKeyClass() {
        return SECRET_KEY_CLASS;
    }

    public static byte[] rsaKeyType() {
        return RSA_KEY_TYPE;
    }

    public static byte[] dsaKeyType() {
        return DSA_KEY_TYPE;
    }

    public static byte[] ecKeyType() {
        return EC_KEY_TYPE;
    }

    public static byte[] aesKeyType() {
        return AES_KEY_TYPE;
    }

    public static byte[] otherSecretKeyType() {
        return GENERIC_SECRET_KEY_TYPE;
    }

    /** The key ID a PKCS11Key reports: key class, key type, then the key's CKA_ID. */
    public static byte[] formatKeyId(byte[] id, byte[] keyClass, byte[] keyType) {
        // The result is 8 + id.length bytes. Only the first four bytes of keyClass and keyType are
        // copied, so each must be at least four long. For example, id {0xAB} of an RSA private key
        // gives {0,0,0,3, 0,0,0,0, 0xAB}.
        byte[] out = new byte[8 + id.length];
        System.arraycopy(keyClass, 0, out, 0, 4);
        System.arraycopy(keyType, 0, out, 4, 4);
        System.arraycopy(id, 0, out, 8, id.length);
        return out;
    }

    /**
     * The private key rebuilt from its components by the module's key builder, or null when its
     * kind has no readable components.
     */
    public static Key convertKey(com.rsa.crypto.PrivateKey key, CryptoModule module) {
        // The key's components are read as octet strings and handed to the target module's key
        // builder, so the result belongs to that module.
        KeyBuilder builder = module.getKeyBuilder();
        if (key instanceof RSAPrivateKey) {
            RSAPrivateKey rsa = (RSAPrivateKey) key;
            // A CRT key passes all eight RSA components with a trailing null; a key without CRT
            // information is rebuilt from n and d only.
            return rsa.hasCRTInfo()
                    ? builder.newRSAPrivateKey(bytes(rsa.getN()), bytes(rsa.getE()), bytes(rsa.getD()),
                            bytes(rsa.getP()), bytes(rsa.getQ()), bytes(rsa.getExpP()), bytes(rsa.getExpQ()),
                            bytes(rsa.getCoeff()), null)
                    : builder.newRSAPrivateKey(bytes(rsa.getN()), bytes(rsa.getD()));
        } else if (key instanceof DSAPrivateKey) {
            return builder.newDSAPrivateKey(bytes(((DSAPrivateKey) key).getX()), ((DSAPrivateKey) key).getParams());
        } else if (key instanceof DHPrivateKey) {
            return builder.newDHPrivateKey(bytes(((DHPrivateKey) key).getX()), ((DHPrivateKey) key).getParams());
        } else if (key instanceof ECPrivateKey) {
            return builder.newECPrivateKey(bytes(((ECPrivateKey) key).getD()), ((ECPrivateKey) key).getParams());
        }
        // Any private key type other than RSA, DSA, DH and EC yields null.
        return null;
    }

    private static byte[] bytes(BigNum n) {
        return n.toOctetString();
    }
}
