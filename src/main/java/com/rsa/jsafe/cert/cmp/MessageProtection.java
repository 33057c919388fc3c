/*
 * Holds one of two exclusive protection setups: each public constructor fills its own group of
 * fields and leaves the other group null. isPasswordBased tells the two apart by looking only at
 * the password field.
 */
package com.rsa.jsafe.cert.cmp;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * How a request is protected: a password-based MAC (shared secret and salt) or a signature (algorithm,
 * signing key, and the server's public key that checks the response).
 */
public final class MessageProtection {

    /**
     * The password and salt arrays are kept as given, not copied, so later changes the caller
     * makes to them show through the getters.
     */
    private final char[] password;
    private final byte[] salt;
    private final String algorithm;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    public MessageProtection(char[] password, byte[] salt) {
        this(password, salt, null, null, null);
    }

    public MessageProtection(String algorithm, PrivateKey privateKey, PublicKey publicKey) {
        this(null, null, algorithm, privateKey, publicKey);
    }

    private MessageProtection(char[] password, byte[] salt, String algorithm, PrivateKey privateKey,
            PublicKey publicKey) {
        this.password = password;
        this.salt = salt;
        this.algorithm = algorithm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /**
     * A null password passed to the MAC constructor makes this false, so such an object reads as
     * signature-based with a null algorithm and null keys.
     */
    public boolean isPasswordBased() {
        return password != null;
    }

    public char[] getPassword() {
        return password;
    }

    public byte[] getSalt() {
        return salt;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
