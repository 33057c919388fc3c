package com.rsa.asn1;

/** Thrown when BER input cannot be read. */
public class ASN_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of the BER walkers must handle malformed or truncated input.
     */
    public ASN_Exception(final String message) {
        super(message);
    }
}
