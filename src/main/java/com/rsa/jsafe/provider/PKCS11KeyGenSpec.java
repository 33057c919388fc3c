package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Initializes a "...WithPKCS11" key pair generator: the session to open, the key size and spec,
 * and the attributes of the private and public keys (either may be null).
 */
public class PKCS11KeyGenSpec implements AlgorithmParameterSpec {

    private final PKCS11SessionParameterSpec sessionSpec;
    private final int keySize;
    private final AlgorithmParameterSpec keySpec;
    private final PKCS11KeyAttributes privateKeyAttributes;
    private final PKCS11KeyAttributes publicKeyAttributes;

    /**
     * Everything is stored as given. Nothing checks that keySize and keySpec agree or that
     * sessionSpec is non-null.
     */
    public PKCS11KeyGenSpec(PKCS11SessionParameterSpec sessionSpec, int keySize, AlgorithmParameterSpec keySpec,
            PKCS11KeyAttributes privateKeyAttributes, PKCS11KeyAttributes publicKeyAttributes) {
        // Names the library and token the pair is generated on, and the pass phrase for the
        // session.
        this.sessionSpec = sessionSpec;
        this.keySize = keySize;
        this.keySpec = keySpec;
        this.privateKeyAttributes = privateKeyAttributes;
        this.publicKeyAttributes = publicKeyAttributes;
    }

    public PKCS11SessionParameterSpec getSessionSpec() {
        return sessionSpec;
    }

    public int getKeySize() {
        return keySize;
    }

    public AlgorithmParameterSpec getKeySpec() {
        return keySpec;
    }

    public PKCS11KeyAttributes getPrivateKeyAttributes() {
        return privateKeyAttributes;
    }

    public PKCS11KeyAttributes getPublicKeyAttributes() {
        return publicKeyAttributes;
    }
}
