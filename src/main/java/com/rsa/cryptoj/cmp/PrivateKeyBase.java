package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * The JSAFE private keys of the module's algorithms: key data in the "&lt;alg&gt;PrivateKey"
 * format (components, see KeyDecoder; RSA also names the CRT form "RSAPrivateKeyCRT") or the
 * "&lt;alg&gt;PrivateKeyBER" format (PKCS #8 PrivateKeyInfo).
 */
abstract class PrivateKeyBase extends JSAFE_PrivateKey {
    private static final long serialVersionUID = 1L;

    PrivateKeyBase(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    PrivateKeyBase(CryptoModule module, String algorithm, PrivateKey key) {
        super(module, algorithm);
        privateKey = key;
    }

    /**
     * The clear formats are "<alg>PrivateKey" for every algorithm, and "RSAPrivateKeyCRT" only
     * when the algorithm is RSA, so "DSAPrivateKeyCRT" is refused.
     */
    private boolean isClearFormat(String format) {
        return (algorithm + "PrivateKey").equals(format) || "RSA".equals(algorithm) && "RSAPrivateKeyCRT".equals(format);
    }

    @Override
    public String[] getSupportedSetFormats() {
        return "RSA".equals(algorithm) ? new String[] {"RSAPrivateKey", "RSAPrivateKeyCRT", "RSAPrivateKeyBER"}
                : new String[] {algorithm + "PrivateKey", algorithm + "PrivateKeyBER"};
    }

    @Override
    public String[] getSupportedGetFormats() {
        // With no key loaded there is nothing to read back, so the get formats are empty rather
        // than the set formats.
        return privateKey == null ? new String[0] : getSupportedSetFormats();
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
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        loadKeyData(keyData);
    }

    @Override
    public void setKeyData(String format, byte[][] keyData)
            throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        // "<alg>PrivateKeyBER" takes a PKCS #8 PrivateKeyInfo. A format that is neither BER nor
        // clear is refused before any key data is looked at.
        if ((algorithm + "PrivateKeyBER").equals(format)) {
            loadKeyBer(keyData);
        } else if (isClearFormat(format)) {
            loadKeyData(keyData);
        } else {
            throw new JSAFE_UnimplementedException(UNSUPPORTED_FORMAT_MESSAGE + format);
        }
    }

    @Override
    public byte[][] getKeyData() {
        // Without a key this gives an empty array, not null.
        return privateKey == null ? new byte[0][] : KeyDecoder.toKeyData(privateKey);
    }

    @Override
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        // BER is only produced with a key loaded. Without one, a BER request falls through and is
        // refused, while a clear format still returns an empty array.
        if (privateKey != null && (algorithm + "PrivateKeyBER").equals(format)) {
            return new byte[][] {KeyDecoder.encode(privateKey)};
        } else if (isClearFormat(format)) {
            return getKeyData();
        }
        throw new JSAFE_UnimplementedException(UNSUPPORTED_FORMAT_MESSAGE + format);
    }

    @Override
    protected boolean hasKeyData() {
        return privateKey != null;
    }

    /** The private value (x or d); for RSA the PKCS #8 encoding. */
    @Override
    protected byte[] encodeKeyData() {
        return privateKey instanceof RSAPrivateKey ? KeyDecoder.encode(privateKey)
                : KeyDecoder.value(privateKey).toOctetString();
    }

    @Override
    protected DomainParams getDomainParameters() {
        // Null while no key is loaded.
        return privateKey == null ? null : KeyDecoder.paramsOf(privateKey);
    }
}
