package com.rsa.jsafe;

/** Thrown when an initialization vector is missing or invalid. */
public class JSAFE_IVException extends JSAFE_Exception {

    /**
     * Only a message can be given, never a wrapped cause.
     */
    public JSAFE_IVException(String message) {
        super(message);
    }
}
