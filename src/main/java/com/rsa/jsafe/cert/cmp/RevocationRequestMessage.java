/*
 * Wraps the list of certificates to revoke in a request that opens a new transaction: it passes a
 * null transaction id and null recipient nonce to CMPRequestMessage, and keeps the caller's list
 * as given.
 */
package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.util.List;

/**
 * An rr: the certificates to revoke.
 */
public final class RevocationRequestMessage extends CMPRequestMessage {

    private final List<RevocationDetails> revocationDetails;

    public RevocationRequestMessage(GeneralName sender, GeneralName recipient, List<RevocationDetails> details) {
        super(sender, recipient, null, null);
        this.revocationDetails = details;
    }

    public List<RevocationDetails> getRevocationDetails() {
        return revocationDetails;
    }
}
