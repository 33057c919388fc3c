package com.rsa.crypto;

/** Name-keyed algorithm parameters ("iv", "keyBits", "salt", ...). */
public interface AlgInputParams extends AlgorithmParams {
  /**
   * Values are untyped; callers cast to the type the name implies.
   */
  Object get(String name);

  void set(String name, Object value);
}
