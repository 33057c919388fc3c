package com.rsa.cryptoj.cmp;

import java.util.concurrent.ThreadFactory;

/** Makes the worker thread of cu's executor a daemon, so it never keeps the process alive. */
final class ExecutorThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    // Must be set before start. The thread is returned unstarted.
    t.setDaemon(true);
    return t;
  }
}
