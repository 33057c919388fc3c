package com.rsa.jsafe.cert.cmp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * The confirmation of one received certificate: the certificate, its request id and an optional status.
 */
public final class CertStatus {

    private final X509Certificate cert;
    private final BigInteger requestID;
    private final StatusInfo statusInfo;

    /**
     * A null statusInfo leaves the status out, which the server reads as acceptance.
     */
    public CertStatus(X509Certificate cert, BigInteger requestID, StatusInfo statusInfo) {
        this.cert = cert;
        // Matches the request id of the CertResponse being confirmed.
        this.requestID = requestID;
        this.statusInfo = statusInfo;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public BigInteger getRequestID() {
        return requestID;
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }
}
