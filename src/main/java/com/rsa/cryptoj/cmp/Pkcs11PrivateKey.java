/*
 * Represents a private key stored on a PKCS#11 device by its manufacturer ID, key ID, label and
 * key type bytes, with no key material in memory. Because of that, clearSensitiveData does nothing
 * and isValid always returns true. ID accessors return copies of the arrays, and clone copies the
 * ID arrays while sharing the module and key-type reference.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

public final class Pkcs11PrivateKey implements PrivateKey {
    private CryptoModule cryptoModule;
    private byte[] manufacturerId;
    private byte[] keyId;
    private String label;
    private byte[] keyType;

    Pkcs11PrivateKey(CryptoModule cryptoModule, byte[] manufacturerId, byte[] keyId, String label, byte[] keyType) {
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

    public byte[] getManufacturerId() {
        // A copy is returned so callers cannot change the stored ID; a handle built with a null
        // array throws NullPointerException here.
        return (byte[]) this.manufacturerId.clone();
    }

    public byte[] getKeyId() throws SecurityException {
        return (byte[]) this.keyId.clone();
    }

    public String getLabel() throws SecurityException {
        return this.label;
    }

    public void clearSensitiveData() {
    }

    public Object clone() {
        try {
            Pkcs11PrivateKey copy = (Pkcs11PrivateKey) super.clone();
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

    @Override
    public boolean isValid() {
        return true;
    }
}
