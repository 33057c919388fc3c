package com.rsa.jsafe;

/** Thrown when an algorithm, format or device is not supported. */
public class JSAFE_UnimplementedException extends JSAFE_Exception {

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause, with its stack trace.
     */
    public JSAFE_UnimplementedException(Throwable cause) {
        super(cause);
    }
}
