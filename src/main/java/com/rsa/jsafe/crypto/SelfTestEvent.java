package com.rsa.jsafe.crypto;

/** Describes one self-test: its identifier and name. */
public class SelfTestEvent extends com.rsa.crypto.SelfTestEvent {

    /**
     * Both values pass unchanged to the com.rsa.crypto base event.
     */
    public SelfTestEvent(int testId, String testName) {
        super(testId, testName);
    }
}
