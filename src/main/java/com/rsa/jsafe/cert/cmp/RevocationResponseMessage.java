package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.List;

/**
 * An rp response: a status per revocation request, the revoked certificates and CRLs.
 */
public interface RevocationResponseMessage extends CMPResponseMessage {

    /** The issuer and serial number of a revoked certificate. */
    interface CertID {
        GeneralName getIssuer();

        BigInteger getSerialNumber();
    }

    /**
     * One status per revocation request entry, in the same order.
     */
    List<StatusInfo> getStatusInfos();

    List<CertID> getRevokedCerts();

    List<X509CRL> getCRLs();
}
