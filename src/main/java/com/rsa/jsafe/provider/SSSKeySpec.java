package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * A secret split with Shamir secret sharing: threshold, modulus, the x and y values of the shares, and the digest
 * name and value that check the recovered secret. The arrays are copied in and out, as the key code wipes them.
 */
public class SSSKeySpec implements KeySpec {

    private final int keyThreshold;
    private final byte[] modulus;
    private final byte[][] xData;
    private final byte[][] yData;
    private final String digest;
    private final byte[] digestData;

    public SSSKeySpec(int keyThreshold, byte[] modulus, byte[][] xData, byte[][] yData, String digest,
            byte[] digestData) {
        this.keyThreshold = keyThreshold;
        // Copies are taken so wiping by the key code cannot touch the caller's arrays, and the
        // other way round.
        this.modulus = copy(modulus);
        this.xData = copy(xData);
        this.yData = copy(yData);
        this.digest = digest;
        this.digestData = copy(digestData);
    }

    public int getKeyThreshold() {
        return keyThreshold;
    }

    public byte[] getModulus() {
        // Each getter returns a fresh copy, so a caller may wipe what it got.
        return copy(modulus);
    }

    public byte[][] getXData() {
        return copy(xData);
    }

    public byte[][] getYData() {
        return copy(yData);
    }

    public String getDigest() {
        return digest;
    }

    public byte[] getDigestData() {
        return copy(digestData);
    }

    /**
     * Package-private, so SSSParameterSpec shares the same null-keeping copy.
     */
    static byte[] copy(byte[] b) {
        return b == null ? null : b.clone();
    }

    static byte[][] copy(byte[][] b) {
        if (b == null) {
            return null;
        }
        // Each row is copied too, because a plain clone would share the rows. Null rows stay null.
        final byte[][] c = new byte[b.length][];
        for (int i = 0; i < b.length; i++) {
            c[i] = copy(b[i]);
        }
        return c;
    }
}
