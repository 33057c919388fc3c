package com.rsa.crypto;

/** A signature operation failed. */
public class SignatureException extends CryptoException {
  /**
   * Unchecked like every CryptoException, though the Signature methods declare it.
   */
  public SignatureException(String msg) {
    super(msg);
  }
}
