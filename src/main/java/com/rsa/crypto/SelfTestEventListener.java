package com.rsa.crypto;

/** Receives the module's self-test events. */
public interface SelfTestEventListener {
  /**
   * passed or failed carries the outcome, while started and finished bracket one test.
   */
  void started(SelfTestEvent event);

  void finished(SelfTestEvent event);

  void passed(SelfTestEvent event);

  void failed(SelfTestEvent event);
}
