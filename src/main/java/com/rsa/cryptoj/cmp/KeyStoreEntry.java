package com.rsa.cryptoj.cmp;

import java.math.BigInteger;
import java.util.Date;

/**
 * An entry of the PKCS #12 key store: alias, creation date and local key ID. The key ID is a
 * BigInteger so that equal IDs are equal map keys.
 */
public abstract class KeyStoreEntry {

    private final String alias;
    private final Date creationDate;
    private final BigInteger keyId;

    KeyStoreEntry(final String alias, final Date creationDate, final BigInteger keyId) {
        this.alias = alias;
        this.creationDate = creationDate;
        this.keyId = keyId;
    }

    /** An empty or absent ID gives null. */
    static BigInteger toKeyId(final byte[] keyId) {
        // The bytes are read as a signed two's-complement number, so {0x00, 0x01} and {0x01} give
        // the same ID.
        return keyId == null || keyId.length == 0 ? null : new BigInteger(keyId);
    }

    public String getAlias() {
        return alias;
    }

    public Date getCreationDate() {
        // A copy is returned so callers cannot change the entry's date; a null date throws here.
        return new Date(creationDate.getTime());
    }

    public BigInteger getKeyId() {
        return keyId;
    }
}
