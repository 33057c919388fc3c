package com.rsa.jsafe;

/** Hook of this package that SelfTestListeners runs before each listener lookup. */
public final class b {
  /**
   * Only static members, so no instances are ever made.
   */
  private b() {
  }

  /** This build keeps no package state that a listener lookup needs, so there is nothing to do. */
  public static void a() {
  }
}
