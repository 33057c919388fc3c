package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/** Names a key on a PKCS#11 token by manufacturer ID and key ID (as {@link PKCS11Key#getKeyId()}). */
public class PKCS11KeySpec implements KeySpec {

    private final byte[] manufacturerId;
    private final byte[] keyId;

    public PKCS11KeySpec(byte[] manufacturerId, byte[] keyId) {
        // Both arrays are copied, and a null argument throws NullPointerException here.
        this.manufacturerId = manufacturerId.clone();
        this.keyId = keyId.clone();
    }

    public byte[] getManufacturerId() {
        return manufacturerId.clone();
    }

    /** The key's CKA_ID: the key ID without its 8-byte class and type prefix. */
    public byte[] getUniqueKeyID() {
        // A key ID shorter than 8 bytes throws. For example, a 12-byte key ID gives a 4-byte
        // CKA_ID, and an 8-byte one gives an empty CKA_ID.
        return Arrays.copyOfRange(keyId, 8, keyId.length);
    }
}
