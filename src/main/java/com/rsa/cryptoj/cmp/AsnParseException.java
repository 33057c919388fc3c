package com.rsa.cryptoj.cmp;

/**
 * Thrown when BER/DER input does not match the expected ASN.1 structure.
 */
public class AsnParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so parse failures pass through callers without throws clauses.
     */
    public AsnParseException(final String message) {
        super(message);
    }

    public AsnParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
