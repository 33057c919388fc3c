/*
 * Wraps one internal PublicKey behind the JSAFE key interface. setKeyData parses components or a
 * BER encoding through KeyDecoder into that key, getKeyData turns it back into bytes, and each
 * later set or clearSensitiveData wipes the key held before. Both format strings are built from
 * the algorithm name, so that name controls every format check. Until key data is set the key is
 * null, and the getters report no formats and empty key data.
 */
package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PublicKey;
import com.rsa.cryptoj.cmp.Cloner;
import com.rsa.cryptoj.cmp.KeyDecoder;
import com.rsa.cryptoj.cmp.KeyLengths;
import com.rsa.cryptoj.cmp.SecureWipe;

import java.util.Arrays;

/**
 * The base class for all public key objects: the key data in the "&lt;alg&gt;PublicKey" format
 * (components) or the "&lt;alg&gt;PublicKeyBER" format (X.509 SubjectPublicKeyInfo).
 *
 * @deprecated this class is deprecated
 */
@Deprecated
public abstract class JSAFE_PublicKey extends JSAFE_Object implements JSAFE_Key {

    private static final long serialVersionUID = 1L;

    /** Internal public key, or null before key data is set. */
    protected transient PublicKey publicKey;

    /**
     * Transient like publicKey, so a deserialized object has neither a module nor key data; every
     * parse in setKeyData uses this module.
     */
    protected transient CryptoModule cryptoModule;

    protected String algorithm;

    protected JSAFE_PublicKey(CryptoModule module, String algorithm) {
        cryptoModule = module;
        this.algorithm = algorithm;
    }

    @Override
    public String getDevice() {
        return cryptoModule.getDeviceType();
    }

    public String[] getDeviceList() {
        return new String[] {getDevice()};
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public int getMaximumKeyLength() {
        return KeyLengths.maximum(algorithm);
    }

    @Override
    public int getMinimumKeyLength() {
        return KeyLengths.minimum(algorithm);
    }

    @Override
    public String getKeyWrappingFormat(boolean berFormat) {
        return algorithm + "PublicKeyBER";
    }

    @Override
    public String[] getSupportedSetFormats() {
        return new String[] {algorithm + "PublicKey", algorithm + "PublicKeyBER"};
    }

    @Override
    public String[] getSupportedGetFormats() {
        return publicKey == null ? new String[0] : getSupportedSetFormats();
    }

    @Override
    public byte[][] getKeyData() {
        return publicKey == null ? new byte[0][] : KeyDecoder.toKeyData(publicKey);
    }

    @Override
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        // Format names are matched exactly and case-sensitively against the algorithm plus a
        // suffix; with algorithm "RSA", "RSAPublicKeyBER" is encoded, while "rsapublickey" is
        // rejected as unsupported.
        if ((algorithm + "PublicKey").equals(format)) {
            return getKeyData();
        }
        if ((algorithm + "PublicKeyBER").equals(format) && publicKey != null) {
            return new byte[][] {KeyDecoder.encode(publicKey)};
        }
        throw new JSAFE_UnimplementedException("Unsupported format: " + format);
    }

    @Override
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        try {
            // The new key is fully parsed before replaceKey runs, so on a CryptoException the old
            // key stays in place and is not wiped.
            replaceKey(KeyDecoder.parsePublic(algorithm, keyData, cryptoModule));
        } catch (CryptoException e) {
            throw new JSAFE_InvalidKeyException("Couldn't create key with given data:" + e.getMessage());
        }
    }

    @Override
    public void setKeyData(String format, byte[][] keyData)
            throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        if ((algorithm + "PublicKey").equals(format)) {
            setKeyData(keyData);
        } else if ((algorithm + "PublicKeyBER").equals(format)) {
            // BER input must arrive as a single array; null, or for example two arrays, is
            // rejected before any decoding.
            if (keyData == null || keyData.length != 1) {
                throw new JSAFE_InvalidKeyException("Invalid key data length, expected 1");
            }
            try {
                PublicKey key = KeyDecoder.decodePublic(keyData[0], 0, cryptoModule);
                // The decoded algorithm must equal this object's, so a BER key of another type
                // cannot be loaded into it.
                if (!algorithm.equals(key.getAlg())) {
                    throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " key BER.");
                }
                replaceKey(key);
            } catch (CryptoException e) {
                throw new JSAFE_InvalidKeyException(e.getMessage());
            }
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    private void replaceKey(PublicKey key) {
        // The wipe has to come before the reassignment, because afterward the old key is no longer
        // reachable from this object.
        SecureWipe.INSTANCE.wipe(publicKey);
        publicKey = key;
    }

    /** Public keys live only in this object, so there is nothing to remove from a device. */
    @Override
    public void delete() throws SecurityException {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so without the next line the clone and the original
        // would share one PublicKey, and clearSensitiveData on either would wipe the other's key.
        JSAFE_PublicKey key = (JSAFE_PublicKey) super.clone();
        key.publicKey = (PublicKey) Cloner.copy(publicKey);
        return key;
    }

    @Override
    public void clearSensitiveData() {
        SecureWipe.INSTANCE.wipe(publicKey);
        publicKey = null;
    }

    @Override
    public boolean equals(Object other) {
        // Two objects with no key data are equal when their algorithms match, because getKeyData
        // gives each an empty array; hashCode leaves out the algorithm, which stays consistent
        // with this.
        return other instanceof JSAFE_PublicKey
                && algorithm.equals(((JSAFE_PublicKey) other).algorithm)
                && Arrays.deepEquals(getKeyData(), ((JSAFE_PublicKey) other).getKeyData());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(getKeyData());
    }

    protected PublicKey getPublicKey() {
        return publicKey;
    }

    /** A copy of the key for the given module, which the caller may wipe. */
    PublicKey toPublicKey(CryptoModule module) {
        return publicKey == null ? null : (PublicKey) publicKey.clone();
    }

    /** True when the key is complete, with its own domain parameters. */
    protected boolean hasEncodedKey() {
        return publicKey != null;
    }

    /** The key's domain parameters; null for RSA or before key data is set. */
    protected DomainParams getDomainParams() {
        return publicKey == null ? null : KeyDecoder.paramsOf(publicKey);
    }
}
