package com.rsa.crypto;

/** A self-test event: the test's id and name. */
public class SelfTestEvent {
  private final int testId;
  private final String testName;

  /**
   * Both fields are final, so one event can be handed to several listeners.
   */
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
