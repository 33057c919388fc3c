package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * The CMP implementation of a PKCS#11 secret {@link javax.crypto.SecretKey
 * key}.
 */
public class Pkcs11SecretKey extends BaseSecretKey
        implements PKCS11Key {

    /**
     * Create a new secret key instance.
     * 
     * @param key the key to wrap, must not be null.
     * @param algorithm the algorithm name used to generated the key.
     */
    public Pkcs11SecretKey(SecretKey key, String algorithm) {
        super(key);
        this.algorithm = algorithm;
    }

    public byte[] getManufacturerId() {
        // The wrapped key must be the device key type behind this cast, or a ClassCastException
        // follows.
        return ((com.rsa.crypto.ncm.key.j) key).getManufacturerID();
    }

    public byte[] getKeyId() throws SecurityException {
        com.rsa.crypto.ncm.key.j ncmKey = (com.rsa.crypto.ncm.key.j) key;

        try {
            byte[] id = ncmKey.getKeyID();
            // Only an exact "AES" algorithm name gets the AES type marker; every other name,
            // including lowercase "aes", is marked as another secret key type.
            byte[] type = algorithm.equals("AES") ?
                    KeyAttributes.aesKeyType() :
                    KeyAttributes.otherSecretKeyType();
            return KeyAttributes.formatKeyId(
                    id,
                    KeyAttributes.secretKeyClass(),
                    type);
        } catch (CryptoException e) {
            throw new SecurityException(e);
        }
    }

    public void delete() throws SecurityException {
        com.rsa.crypto.ncm.key.j ncmKey = (com.rsa.crypto.ncm.key.j) key;

        try {
            // Removes the key from the token itself, not just this object.
            ncmKey.deleteKeyFromDevice();
        } catch (CryptoException e) {
            throw new SecurityException(e);
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncoded() {
        return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(),
                this);
    }

    public String getFormat() {
        // The format name switches to the PKCS#11 one whenever no base encoding exists, matching
        // the lazy encoding that getEncoded then produces.
        if (super.getEncoded() != null) {
            return super.getFormat();
        } else {
            return Pkcs11KeyUtil.formatName;
        }
    }

    /** The algorithm for which this key may be used */
    private final String algorithm;
}
