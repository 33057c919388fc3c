package com.rsa.cryptoj.cmp;

import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import javax.crypto.interfaces.PBEKey;

/**
 * A PBE key keeping its password key, salt, iteration count and length alongside the wrapped key.
 */
public final class PbeSecretKey extends BaseSecretKey
        implements PBEKey {

    public PbeSecretKey(SecretKey key,
            PasswordKey passwordKey,
            byte[] salt, int iterationCount, int keyLength, String algorithmName) {
        super(key);
        this.passwordKey = passwordKey;
        this.salt = salt;
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        this.algorithmName = algorithmName;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public byte[] getSalt() {
        // clone to protect the original value; no salt may have been given
        return salt == null ? null : salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    /**
     * Get the password key representing the wrapped passphrase.
     * 
     * @return the password key
     */
    public PasswordKey getPasswordKey() {
        return passwordKey;
    }

    /**
     * Returns whatever the password key returns.
     */
    public char[] getPassword() {
        return passwordKey.getPassword();
    }

    public String getAlgorithm() {
        return algorithmName;
    }

    public byte[] getEncoded() {
        // A password-based key is encoded as the bytes of its password.
        if (key instanceof PasswordKey) {
            char[] pass = passwordKey.getPassword();
            if (pass == null || pass.length == 0) {
                return null;
            }
            return ByteUtils.charsToBytes(pass);
        }

        // Any key that is not a password key falls back to the base encoding.
        return super.getEncoded();
    }

    /** The password key */
    private final PasswordKey passwordKey;
    /** The original salt */
    private final byte[] salt;
    /** The iteration count */
    private final int iterationCount;
    /** The key length */
    private final int keyLength;
    /** The algorithm name */
    private final String algorithmName;
}
