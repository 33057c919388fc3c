package com.rsa.jsafe;

/** Base of the checked exceptions thrown by the JSAFE API. */
public class JSAFE_Exception extends Exception {

    public JSAFE_Exception(String message) {
        super(message);
    }

    /**
     * With a cause, the message becomes cause.toString().
     */
    public JSAFE_Exception(Throwable cause) {
        super(cause);
    }
}
