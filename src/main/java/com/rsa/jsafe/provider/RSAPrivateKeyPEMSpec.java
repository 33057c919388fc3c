package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/** An RSA private key as PEM text, with the password when the PEM is encrypted. */
public class RSAPrivateKeyPEMSpec implements KeySpec {

    private final byte[] encodedData;
    private final char[] password;

    public RSAPrivateKeyPEMSpec(byte[] encodedData) {
        // No password, for PEM text that is not encrypted.
        this(encodedData, null);
    }

    public RSAPrivateKeyPEMSpec(byte[] encodedData, char[] password) {
        // Neither array is copied, so the caller's later changes or clearing reach this spec.
        this.encodedData = encodedData;
        this.password = password;
    }

    public byte[] getEncodedData() {
        return encodedData;
    }

    public char[] getPassword() {
        return password;
    }
}
