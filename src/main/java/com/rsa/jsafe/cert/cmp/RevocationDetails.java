package com.rsa.jsafe.cert.cmp;

import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

/**
 * A certificate to revoke and, optionally, the CRL entry extensions to ask for.
 */
public final class RevocationDetails {

    private final X509Certificate certificate;
    private final X509CRLEntry crlEntryDetails;

    /**
     * Pass null for crlEntryDetails to request no CRL entry extensions.
     */
    public RevocationDetails(X509Certificate certificate, X509CRLEntry crlEntryDetails) {
        this.certificate = certificate;
        this.crlEntryDetails = crlEntryDetails;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The entry whose extensions become the crlEntryDetails, or null. */
    public X509CRLEntry getCRLEntryDetails() {
        return crlEntryDetails;
    }
}
