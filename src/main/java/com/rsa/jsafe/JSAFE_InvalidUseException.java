package com.rsa.jsafe;

/** Thrown when a method is called out of order or with unusable arguments. */
public class JSAFE_InvalidUseException extends JSAFE_Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure, whose toString becomes the message.
     */
    public JSAFE_InvalidUseException(Throwable cause) {
        super(cause);
    }
}
