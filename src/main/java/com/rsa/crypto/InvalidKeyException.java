package com.rsa.crypto;

/** The key does not suit the operation. */
public class InvalidKeyException extends CryptoException {
  /**
   * Raised for a key of the wrong type or from another module, and when agreement rejects a peer
   * key.
   */
  public InvalidKeyException(String msg) {
    super(msg);
  }
}
