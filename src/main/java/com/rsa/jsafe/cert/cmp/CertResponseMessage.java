package com.rsa.jsafe.cert.cmp;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An ip, cp or kup response: CA certificates and one or two certificate responses.
 */
public interface CertResponseMessage extends CMPResponseMessage {

    List<X509Certificate> getCACertificates();

    List<CertResponse> getCertResponseList();

    /**
     * Shortcut for the common case of a single certificate response.
     */
    CertResponse getCertResponse();
}
