package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** The key and nonce from which a Poly1305 one-time key is made. */
public class Poly1305ParameterSpec implements AlgorithmParameterSpec {

    private final byte[] key;
    private final byte[] nonce;

    public Poly1305ParameterSpec(byte[] key, byte[] nonce) {
        // Key and nonce arrays are kept by reference, not copied.
        this.key = key;
        this.nonce = nonce;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
