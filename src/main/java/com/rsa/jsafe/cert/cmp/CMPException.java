package com.rsa.jsafe.cert.cmp;

/**
 * Thrown when a CMP message cannot be built, sent or accepted.
 */
public class CMPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; the request and response subclasses say which side failed.
     */
    public CMPException(String message) {
        super(message);
    }

    public CMPException(String message, Throwable cause) {
        super(message, cause);
    }

    public CMPException(Throwable cause) {
        super(cause);
    }
}
