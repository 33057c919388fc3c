package com.rsa.jsafe;

/** Thrown when input data is malformed or of a wrong length. */
public class JSAFE_InputException extends JSAFE_Exception {

    public JSAFE_InputException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure, whose toString becomes the message.
     */
    public JSAFE_InputException(Throwable cause) {
        super(cause);
    }
}
