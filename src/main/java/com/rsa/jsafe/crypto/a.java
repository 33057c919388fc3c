package com.rsa.jsafe.crypto;

/** Hook of this package that SelfTestListeners runs before each listener lookup. */
public final class a {
  /**
   * Only static members, so no instances are ever made.
   */
  private a() {
  }

  /** This build keeps no package state that a listener lookup needs, so there is nothing to do. */
  public static void a() {
  }
}
