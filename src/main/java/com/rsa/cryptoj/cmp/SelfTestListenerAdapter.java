package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;

/**
 * Forwards self-test events to a {@link com.rsa.jsafe.SelfTestEventListener}.
 */
public class SelfTestListenerAdapter implements SelfTestEventListener {

  /** The listener. */
  private com.rsa.jsafe.SelfTestEventListener listener;

  /**
   * Creates the adapter for the given listener.
   */
  public SelfTestListenerAdapter(com.rsa.jsafe.SelfTestEventListener listener) {
    // Adapts com.rsa.crypto events to the older com.rsa.jsafe listener type.
    this.listener = listener;
  }

  /**
   * @see com.rsa.crypto.SelfTestEventListener#started(com.rsa.crypto.SelfTestEvent)
   */
  @Override
  public synchronized void started(SelfTestEvent event) {
    // Each call builds a fresh com.rsa.jsafe event holding only the test id and name. Calls on one
    // adapter are serialized by synchronized.
    listener.started(new com.rsa.jsafe.SelfTestEvent(event.getTestId(), event.getTestName()));
  }

  /**
   * Finished.
   * 
   * @param event
   *          the event
   * @see com.rsa.crypto.SelfTestEventListener#finished(com.rsa.crypto.SelfTestEvent)
   */
  @Override
  public synchronized void finished(SelfTestEvent event) {
    listener.finished(new com.rsa.jsafe.SelfTestEvent(event.getTestId(), event.getTestName()));
  }

  /**
   * Passed.
   * 
   * @param event
   *          the event
   * @see com.rsa.crypto.SelfTestEventListener#passed(com.rsa.crypto.SelfTestEvent)
   */
  @Override
  public synchronized void passed(SelfTestEvent event) {
    listener.passed(new com.rsa.jsafe.SelfTestEvent(event.getTestId(), event.getTestName()));
  }

  /**
   * Failed.
   * 
   * @param event
   *          the event
   * @see com.rsa.crypto.SelfTestEventListener#failed(com.rsa.crypto.SelfTestEvent)
   */
  @Override
  public synchronized void failed(SelfTestEvent event) {
    // Failures carry no further detail than the id and name.
    listener.failed(new com.rsa.jsafe.SelfTestEvent(event.getTestId(), event.getTestName()));
  }
}
