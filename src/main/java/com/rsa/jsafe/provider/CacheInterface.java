package com.rsa.jsafe.provider;

/** A cache of encoded items (such as OCSP responses) keyed by their encoded request. */
public interface CacheInterface {

    /** Returns the item stored under the key, or null if there is none or it has expired. */
    byte[] getItem(byte[] key);

    /** Stores the item under the key for the given lifetime in milliseconds. */
    void updateItem(byte[] key, byte[] item, long lifetime);
}
