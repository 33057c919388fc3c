package com.rsa.jsafe.cert.cmp;

/**
 * Thrown when a request message lacks what its type needs.
 */
public class CMPInvalidRequestException extends CMPException {

    private static final long serialVersionUID = 1L;

    /**
     * A CMPException subclass, so handlers catching that also catch this.
     */
    public CMPInvalidRequestException(String message) {
        super(message);
    }
}
