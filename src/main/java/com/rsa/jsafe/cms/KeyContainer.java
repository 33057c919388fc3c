package com.rsa.jsafe.cms;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

/**
 * The keys that open a recipient info: the recipient's private key, the originator's public key
 * (key agreement only) and an optional JCE provider for the key-transport cipher.
 */
public final class KeyContainer {

    private final PrivateKey privateKey;
    /**
     * Needed only for key agreement; key transport opens with the private key alone.
     */
    private final PublicKey publicKey;
    /**
     * May be null; applies only to the key-transport cipher.
     */
    private final Provider cipherJceProvider;

    public KeyContainer(final PrivateKey privateKey, final PublicKey publicKey, final Provider cipherJceProvider) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.cipherJceProvider = cipherJceProvider;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public Provider getCipherJceProvider() {
        return cipherJceProvider;
    }
}
