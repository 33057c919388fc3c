package com.rsa.jsafe.provider;

/**
 * Attributes of keys generated on a PKCS#11 token. Token flag bits: 1 keep the key on the token,
 * 2 not extractable. Usage bits: 0x100, 0x80, 8, 4 sign and verify; 0x40 wrap; 0x20 encrypt and
 * decrypt; 2 encrypt; 1 decrypt.
 */
public class PKCS11KeyAttributes {

    private final int tokenFlag;
    private final int keyUsage;

    /**
     * Both are bit masks and may be combined. For example, tokenFlag 3 keeps a non-extractable key
     * on the token.
     */
    public PKCS11KeyAttributes(int tokenFlag, int keyUsage) {
        this.tokenFlag = tokenFlag;
        this.keyUsage = keyUsage;
    }

    public int getTokenFlag() {
        return tokenFlag;
    }

    public int getKeyUsage() {
        return keyUsage;
    }
}
