package com.rsa.jsafe.cms;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

import javax.security.auth.x500.X500Principal;

/**
 * A key-transport recipient (RFC 5652 6.2.1), identified by issuer and serial number or by subject
 * key identifier.
 */
public interface KeyTransRecipientInfo {

    X500Principal getIssuer();

    BigInteger getSerialNumber();

    /**
     * Used when the recipient is identified by key identifier instead of issuer and serial.
     */
    byte[] getSubjectKeyIdentifier();

    /** Sets the parameters of the key-transport cipher (such as OAEP). */
    void setParamSpec(AlgorithmParameterSpec parameterSpec);
}
