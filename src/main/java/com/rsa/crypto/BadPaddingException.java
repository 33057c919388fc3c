package com.rsa.crypto;

/** Decrypted data is not padded as expected. */
public class BadPaddingException extends CryptoException {
  /**
   * Engine.doFinal maps bcprov's InvalidCipherTextException, such as a failed tag check, to this.
   */
  public BadPaddingException(String msg) {
    super(msg);
  }
}
