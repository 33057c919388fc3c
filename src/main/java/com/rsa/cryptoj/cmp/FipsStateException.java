package com.rsa.cryptoj.cmp;

/** An object is not in the state a FIPS 140 operation needs. */
public class FipsStateException extends RuntimeException {
  /**
   * Unchecked, so FIPS state failures pass through methods without throws clauses.
   */
  public FipsStateException(String msg) {
    super(msg);
  }
}
