package com.rsa.cryptoj.cmp;

/** A requested crypto device is not available (unchecked: ModuleRegistry throws it undeclared). */
public class ModuleUnavailableException extends RuntimeException {
  /**
   * The message is the only detail kept; no cause is chained.
   */
  public ModuleUnavailableException(String msg) {
    super(msg);
  }
}
