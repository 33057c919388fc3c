package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;

/**
 * Forwards self-test events to a {@link com.rsa.jsafe.crypto.SelfTestEventListener}.
 */
public class CryptoSelfTestListenerAdapter implements SelfTestEventListener {

  /** The listener. */
  private com.rsa.jsafe.crypto.SelfTestEventListener listener;

  /**
   * Creates the adapter for the given listener.
   */
  public CryptoSelfTestListenerAdapter(com.rsa.jsafe.crypto.SelfTestEventListener listener) {
    // Events from com.rsa.crypto are converted into the listener's com.rsa.jsafe.crypto event
    // type.
    this.listener = listener;
  }

  /**
   * Started.
   * 
   * @param event
   *          the event
   * @see com.rsa.crypto.SelfTestEventListener#started(com.rsa.crypto.SelfTestEvent)
   */
  @Override
  public synchronized void started(SelfTestEvent event) {
    // Only the test id and name are copied into a new event. The methods are synchronized, so one
    // adapter delivers its callbacks one at a time.
    listener.started(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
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
    listener.finished(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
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
    listener.passed(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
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
    // A failure is forwarded in the same way; the listener receives only the id and name of the
    // failed test.
    listener.failed(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
  }
}
