package com.rsa.crypto;

/** The input length does not suit the cipher. */
public class IllegalBlockSizeException extends CryptoException {
  /**
   * Engine maps bcprov's DataLengthException, and IllegalStateException at doFinal, to this.
   */
  public IllegalBlockSizeException(String msg) {
    super(msg);
  }
}
