package com.rsa.cryptoj.cmp;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate of the PKCS #12 key store: a trusted certificate entry, or a member of a key's
 * chain while a store is loaded.
 */
public final class CertificateEntry extends KeyStoreEntry {

    private final X509Certificate certificate;
    private boolean linked;

    public CertificateEntry(final X509Certificate certificate, final String alias, final byte[] keyId) {
        // The entry's date is its creation time, not a date taken from the certificate.
        super(alias, new Date(), toKeyId(keyId));
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Marks the certificate as taken into a key's chain. */
    public void markLinked() {
        linked = true;
    }
}
