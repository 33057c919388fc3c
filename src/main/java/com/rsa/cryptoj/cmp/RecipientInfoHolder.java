/*
 * Pairs one recipient's identifier, either issuer and serial number or subject key identifier,
 * with that recipient's encrypted content key. Unwrapping is handed back to the owning
 * KeyAgreeRecipientInfoImpl together with that key. toEcPublicKey rebuilds an EC public key from
 * an encoded point on the curve of the recipient's key.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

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
        // Uses the originator key held by the owner; the overload below takes the originator key
        // from the caller instead.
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

    /** The public key of an uncompressed EC point on the curve of the recipient's key. */
    static PublicKey toEcPublicKey(final byte[] point, final PrivateKey recipientKey, final FipsContext context)
            throws CMSException {
        // Accepts only the uncompressed form, marked by a leading 4, and only EC recipient keys;
        // the curve parameters are taken from the recipient key.
        if (point[0] != 4 || !(recipientKey instanceof ECKey)) {
            throw new CmsParseException("Key agreement recipient info: unsupported originator public key");
        }
        // Each coordinate takes half the bytes after the marker: a 65-byte P-256 point gives n =
        // 32, x from bytes 1-32 and y from bytes 33-64; signum 1 reads both as unsigned.
        final int n = (point.length - 1) / 2;
        final ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, n + 1)),
                new BigInteger(1, Arrays.copyOfRange(point, n + 1, point.length)));
        try {
            return EngineFactory.getKeyFactory("EC", context, CipherType.DEFAULT, null)
                    .engineGeneratePublic(new ECPublicKeySpec(w, ((ECKey) recipientKey).getParams()));
        } catch (GeneralSecurityException e) {
            throw new CMSException(e);
        }
    }
}
