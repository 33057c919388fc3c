package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Input for splitting a secret with Shamir secret sharing: key size in bits, threshold of shares, the secret,
 * one x value per share and the digest name. The arrays are copied in and out, as the key generator wipes them.
 */
public class SSSParameterSpec implements AlgorithmParameterSpec {

    private final int keySize;
    private final int keyThreshold;
    private final byte[] secret;
    private final byte[][] xData;
    private final String digest;

    public SSSParameterSpec(int keySize, int keyThreshold, byte[] secret, byte[][] xData, String digest) {
        this.keySize = keySize;
        this.keyThreshold = keyThreshold;
        // Copied so the generator's wiping leaves the caller's arrays untouched, and later changes
        // by the caller do not reach this spec.
        this.secret = SSSKeySpec.copy(secret);
        this.xData = SSSKeySpec.copy(xData);
        this.digest = digest;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getKeyThreshold() {
        return keyThreshold;
    }

    public byte[] getSecret() {
        // Every call returns a new copy, which the caller may clear without affecting the spec.
        return SSSKeySpec.copy(secret);
    }

    public byte[][] getXData() {
        return SSSKeySpec.copy(xData);
    }

    public String getDigest() {
        return digest;
    }
}
