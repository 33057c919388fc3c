package com.rsa.jsafe;

/** Thrown when decrypted data carries invalid padding. */
public class JSAFE_PaddingException extends JSAFE_Exception {

    /**
     * Only a wrapped cause is accepted; there is no message-only form.
     */
    public JSAFE_PaddingException(Throwable cause) {
        super(cause);
    }
}
