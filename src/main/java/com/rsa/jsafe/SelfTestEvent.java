package com.rsa.jsafe;

/** Describes one self-test: its identifier and name. */
public class SelfTestEvent {

    private final int testId;
    private final String testName;

    public SelfTestEvent(int testId, String testName) {
        this.testId = testId;
        this.testName = testName;
    }

    public int getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }
}
