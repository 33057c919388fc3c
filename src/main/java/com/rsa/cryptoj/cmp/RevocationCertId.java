/*
 * Holds the issuer name and serial number that identify a certificate in a revocation response.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;

import java.math.BigInteger;

public class RevocationCertId implements RevocationResponseMessage.CertID {

    private final GeneralName issuer;
    private final BigInteger serialNumber;

    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public GeneralName getIssuer() {
        return issuer;
    }

    public RevocationCertId(GeneralName issuer, BigInteger serial) {
        this.issuer = issuer;
        this.serialNumber = serial;
    }
}
