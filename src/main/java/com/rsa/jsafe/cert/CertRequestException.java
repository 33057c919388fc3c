package com.rsa.jsafe.cert;

/**
 * Thrown when certificate request or response data is malformed.
 */
public class CertRequestException extends Exception {

    /**
     * Fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public CertRequestException(String message) {
        super(message);
    }
}
