package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** RSA-KEM-KWS parameters: key-wrap key length in bits, KDF other info, and the key-wrap cipher's own spec (or null). */
public class KEMKWSParameterSpec implements AlgorithmParameterSpec {

    /** A 128-bit key-wrap key, empty other info, no key-wrap cipher spec. */
    public static final KEMKWSParameterSpec DEFAULT = new KEMKWSParameterSpec(128, new byte[0], null);

    /**
     * In bits. DEFAULT's 128 gives a 16-byte key-wrap key.
     */
    private final int keyWrapKeyLength;
    private final byte[] otherInfo;
    private final AlgorithmParameterSpec keyWrapCipherSpec;

    public KEMKWSParameterSpec(int keyWrapKeyLength, byte[] otherInfo, AlgorithmParameterSpec keyWrapCipherSpec) {
        this.keyWrapKeyLength = keyWrapKeyLength;
        // Kept by reference, so DEFAULT's empty array is shared by every user of DEFAULT.
        this.otherInfo = otherInfo;
        this.keyWrapCipherSpec = keyWrapCipherSpec;
    }

    public int getKeyWrapKeyLength() {
        return keyWrapKeyLength;
    }

    public byte[] getOtherInfo() {
        return otherInfo;
    }

    public AlgorithmParameterSpec getKeyWrapCipherSpec() {
        return keyWrapCipherSpec;
    }
}
