package com.rsa.jsafe.provider;

import java.security.Key;

/** A key held on a PKCS#11 token, known by the token's manufacturer ID and the key's ID. */
public interface PKCS11Key extends Key {

    /**
     * The token's manufacturer ID, which together with the key ID names the key.
     */
    byte[] getManufacturerId();

    /** The key ID: the key's class and type (4 bytes each) followed by its CKA_ID. */
    byte[] getKeyId() throws SecurityException;

    /** Deletes the key from the token. */
    void delete() throws SecurityException;
}
