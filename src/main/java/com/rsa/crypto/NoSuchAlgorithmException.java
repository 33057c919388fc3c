package com.rsa.crypto;

/** No implementation of the requested algorithm on the module. */
public class NoSuchAlgorithmException extends CryptoException {
  /**
   * Unchecked; the module's factories throw it for any name they do not know.
   */
  public NoSuchAlgorithmException(String msg) {
    super(msg);
  }
}
