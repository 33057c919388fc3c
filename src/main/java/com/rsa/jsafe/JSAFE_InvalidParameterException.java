package com.rsa.jsafe;

/** Thrown when algorithm parameters are missing or invalid. */
public class JSAFE_InvalidParameterException extends JSAFE_Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure, whose toString becomes the message.
     */
    public JSAFE_InvalidParameterException(Throwable cause) {
        super(cause);
    }
}
