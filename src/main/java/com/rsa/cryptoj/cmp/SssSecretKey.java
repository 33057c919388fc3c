package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.SSSKeySpec;

import javax.crypto.SecretKey;

/**
 * A secret split with Shamir secret sharing: it carries the shares, not the secret, so it has no
 * encoding; ShamirKeyFactory hands the shares back as an SSSKeySpec.
 */
public final class SssSecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final SSSKeySpec shares;

    public SssSecretKey(SSSKeySpec shares) {
        this.shares = shares;
    }

    /**
     * Returns the held spec itself, not a copy, so changes through either reference are seen by
     * both.
     */
    public SSSKeySpec getCoreKey() {
        return shares;
    }

    @Override
    public String getAlgorithm() {
        return "SSS";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        // Null, so engineGetKeySize and engineWrap in SymmetricCipherEngine reject this key with
        // InvalidKeyException.
        return null;
    }
}
