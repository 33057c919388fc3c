/*
 * Checked exception for hardware store failures, built with a message and optionally the
 * underlying cause.
 */
package com.rsa.jsafe.provider;

import java.security.GeneralSecurityException;

/** A failure of a hardware store operation. */
public class HardwareStoreException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public HardwareStoreException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause for getCause.
     */
    public HardwareStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
