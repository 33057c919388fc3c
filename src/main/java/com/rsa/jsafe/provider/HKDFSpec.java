/*
 * Immutable bundle of HKDF inputs; each value, including a null salt, info or IV, is stored as
 * given and returned unchanged by its getter.
 */
package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/** Input of HKDF: key material, optional salt, info and IV, output length in bits, and whether to expand only. */
public class HKDFSpec implements KeySpec {

    private final byte[] ikm;
    private final byte[] salt;
    private final byte[] otherInfo;
    private final byte[] iv;
    /**
     * Length of the derived key in bits, not bytes, so 256 here means a 32-byte key.
     */
    private final int keyLength;
    private final boolean justExpand;

    public HKDFSpec(byte[] ikm, byte[] salt, byte[] otherInfo, byte[] iv, int keyLength, boolean justExpand) {
        this.ikm = ikm;
        this.salt = salt;
        this.otherInfo = otherInfo;
        this.iv = iv;
        this.keyLength = keyLength;
        this.justExpand = justExpand;
    }

    public byte[] getIkm() {
        return ikm;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getOtherInfo() {
        return otherInfo;
    }

    public byte[] getIv() {
        return iv;
    }

    public int getKeyLength() {
        return keyLength;
    }

    /**
     * Named without the get prefix, unlike the other accessors.
     */
    public boolean justExpand() {
        return justExpand;
    }
}
