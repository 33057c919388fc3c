package com.rsa.crypto;

/** The parameters do not suit the algorithm. */
public class InvalidAlgorithmParameterException extends CryptoException {
  /**
   * Engine.init also raises this for a mode other than 1 or 2, and for decrypting without an IV.
   */
  public InvalidAlgorithmParameterException(String msg) {
    super(msg);
  }
}
