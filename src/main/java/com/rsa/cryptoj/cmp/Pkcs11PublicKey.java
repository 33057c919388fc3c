/*
 * Represents a public key stored on a PKCS#11 device by manufacturer ID, key ID, label and key
 * type, exposed both as a module PublicKey and as a PKCS11Key. It holds no key material, so
 * isValid always returns true and delete and clearSensitiveData do nothing. The algorithm name is
 * derived from the key-type constant, and the encoded form is obtained from Pkcs11KeyUtil using
 * this handle.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11Key;

public final class Pkcs11PublicKey implements PublicKey, PKCS11Key {
    private CryptoModule cryptoModule;
    private byte[] manufacturerId;
    private byte[] keyId;
    private String label;
    private byte[] keyType;

    Pkcs11PublicKey(CryptoModule cryptoModule, byte[] manufacturerId, byte[] keyId, String label, byte[] keyType) {
        this.cryptoModule = cryptoModule;
        this.manufacturerId = manufacturerId;
        this.keyId = keyId;
        this.label = label;
        this.keyType = keyType;
    }

    // Key types are shared constants, so they are compared by identity.
    public String getAlg() {
        // Any key type that is neither the RSA nor the DSA constant, null included, reports "EC".
        return this.keyType == KeyAttributes.rsaKeyType() ? "RSA" : this.keyType == KeyAttributes.dsaKeyType() ? "DSA" : "EC";
    }

    public boolean isValid(SecureRandom secureRandom) {
        return true;
    }

    public String getAlgorithm() {
        return getAlg();
    }

    public String getFormat() {
        // A fixed format name, since the key is a device handle rather than a standard encoding.
        return "PKCS11Key";
    }

    public byte[] getEncoded() {
        // Encoding is delegated to Pkcs11KeyUtil with this handle as its source.
        return Pkcs11KeyUtil.ensureEncoded(null, this);
    }

    @Override
    public byte[] getManufacturerId() {
        // Copies are returned so callers cannot alter the stored identifiers.
        return (byte[]) this.manufacturerId.clone();
    }

    @Override
    public byte[] getKeyId() throws SecurityException {
        return (byte[]) this.keyId.clone();
    }

    public void delete() throws SecurityException {
    }

    public void clearSensitiveData() {
    }

    public Object clone() {
        try {
            Pkcs11PublicKey copy = (Pkcs11PublicKey) super.clone();
            copy.cryptoModule = this.cryptoModule;
            copy.manufacturerId = Cloner.copy(this.manufacturerId);
            copy.keyId = Cloner.copy(this.keyId);
            copy.label = this.label;
            // The key type is shared by reference so getAlg's identity comparison still works on
            // the copy.
            copy.keyType = this.keyType;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new SecurityException(e);
        }
    }

    public CryptoModule getCryptoModule() {
        return this.cryptoModule;
    }
}
