package com.rsa.jsafe.cert.cmp;

/**
 * Thrown when a response is malformed, unexpected or fails its protection check.
 */
public class CMPInvalidResponseException extends CMPException {

    private static final long serialVersionUID = 1L;

    public CMPInvalidResponseException(String message) {
        super(message);
    }

    /**
     * Keeps the parse or verification failure as the cause.
     */
    public CMPInvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
