package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

/**
 * One RecipientEncryptedKey of a key-agreement recipient info: the recipient's identifier and its
 * wrapped key, opened through the owning recipient info.
 */
final class RecipientInfoHolder {

    private final KeyAgreeRecipientInfoImpl owner;
    private final byte[] encryptedKey;
    private final X500Principal issuer;
    private final BigInteger serialNumber;
    private final byte[] subjectKeyIdentifier;

    RecipientInfoHolder(final KeyAgreeRecipientInfoImpl owner, final byte[] encryptedKey, final X500Principal issuer,
            final BigInteger serialNumber, final byte[] subjectKeyIdentifier) {
        this.owner = owner;
        this.encryptedKey = encryptedKey;
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    /** Unwraps with the originator key carried in the recipient info. */
    byte[] unwrapKey(final PrivateKey recipientKey) throws CMSException {
        return owner.unwrapContentKeyWithOriginator(recipientKey, encryptedKey);
    }

    byte[] unwrapKey(final PublicKey originatorKey, final PrivateKey recipientKey) throws CMSException {
        return owner.unwrapContentKey(originatorKey, recipientKey, encryptedKey);
    }

    X500Principal getIssuer() {
        return issuer;
    }

    BigInteger getSerialNumber() {
        return serialNumber;
    }

    byte[] getSubjectKeyIdentifier() {
        return subjectKeyIdentifier;
    }
}
