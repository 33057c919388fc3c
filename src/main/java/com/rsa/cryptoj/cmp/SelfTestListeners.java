package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;

/**
 * Static methods for managing the global self-test event listener. Once a listener is
 * registered, it will remain in place until it is replaced or explicitly cleared.
 *
 */
public class SelfTestListeners {
  /**
   * One listener for the whole process, not synchronized, so the last set or clear wins.
   */
  private static SelfTestEventListener listener;
  /**
   * Registers a new self-test event listener.
   *
   * @param argListener
   *          the new listener
   */
  public static void setListener(com.rsa.jsafe.SelfTestEventListener argListener) {
    listener = new SelfTestListenerAdapter(argListener);
  }

  /**
   * Removes the current self-test event listener.
   */
  public static void clearListener() {
    listener = null;
  }

  public static void setLegacyListener(com.rsa.jsafe.crypto.SelfTestEventListener argListener) {
    listener = new CryptoSelfTestListenerAdapter(argListener);
  }

  public static SelfTestEventListener getListener() {
    // These calls run on every lookup, before the stored listener is read.
    com.rsa.jsafe.b.a();
    com.rsa.jsafe.crypto.a.a();
    // Never returns null: with no listener set, callers get a fresh no-op listener.
    return listener != null ? listener : new NoOpSelfTestListener();
  }

  static class NoOpSelfTestListener implements SelfTestEventListener {

    @Override
    public void started(SelfTestEvent argEvent) {
      //no-op
    }

    @Override
    public void finished(SelfTestEvent argEvent) {
      //no-op
    }

    @Override
    public void passed(SelfTestEvent argEvent) {
      //no-op
    }

    @Override
    public void failed(SelfTestEvent argEvent) {
      //no-op
    }
  }
}
