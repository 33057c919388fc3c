package com.rsa.jsafe;

/** Thrown when a key is missing, of the wrong kind or holds invalid data. */
public class JSAFE_InvalidKeyException extends JSAFE_Exception {

    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure, whose toString becomes the message.
     */
    public JSAFE_InvalidKeyException(Throwable cause) {
        super(cause);
    }
}
