package com.rsa.crypto;

/** A key derivation function; the input key (a SecretKey, a PasswordKey, or null) and params
 * ("keyBits", "salt", ...) give the derived key. */
public interface KDF extends Cloneable {
  /**
   * key may be null when params carry all the input; "keyBits" sets the length of the derived key.
   */
  SecretKey generate(Key key, AlgorithmParams params)
      throws InvalidKeyException, InvalidAlgorithmParameterException;

  void clearSensitiveData();

  Object clone();
}
