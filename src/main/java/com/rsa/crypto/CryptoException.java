package com.rsa.crypto;

/** Base of the unchecked exceptions thrown by a crypto module. */
public class CryptoException extends RuntimeException {
  /**
   * Unchecked, so the throws clauses of the module interfaces are not enforced on callers.
   */
  public CryptoException(String msg) {
    super(msg);
  }
}
