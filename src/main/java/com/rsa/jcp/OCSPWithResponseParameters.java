package com.rsa.jcp;

import java.security.cert.X509Certificate;

/** OCSP checking against a response obtained beforehand, with the nonce it must carry and its trusted signer. */
public class OCSPWithResponseParameters extends OCSPParameters {

    private final byte[] responseBytes;
    private final byte[] expectedNonce;
    private final X509Certificate trustedResponderCert;

    public OCSPWithResponseParameters(byte[] responseBytes, byte[] expectedNonce,
            X509Certificate trustedResponderCert) {
        // The arrays are kept and returned by reference, so later changes by the caller show
        // through.
        this.responseBytes = responseBytes;
        this.expectedNonce = expectedNonce;
        this.trustedResponderCert = trustedResponderCert;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public byte[] getExpectedNonce() {
        return expectedNonce;
    }

    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }
}
