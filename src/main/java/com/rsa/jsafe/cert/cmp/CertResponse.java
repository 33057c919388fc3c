package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * The answer to one certificate request.
 */
public interface CertResponse {

    /**
     * Matches the id of the certificate request this answers.
     */
    BigInteger getRequestID();

    StatusInfo getStatusInfo();

    /**
     * The certificate as sent; the keyed variant below handles one that came encrypted.
     */
    X509Certificate getCertificate();

    /** The certificate, decrypted with the key when it came encrypted. */
    X509Certificate getCertificate(PrivateKey key) throws GeneralSecurityException;

    /** The centrally generated private key, decrypted with the key. */
    PrivateKey getPrivateKey(PrivateKey key) throws GeneralSecurityException;

    boolean isPublished();

    List<GeneralName> getPubLocations();

    Map<String, String> getResponseInfo();
}
