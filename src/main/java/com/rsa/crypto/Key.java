package com.rsa.crypto;

/** A key held by a crypto module. */
public interface Key extends Cloneable {
  String getAlg();

  void clearSensitiveData();

  /**
   * Engines convert keys at init, so clearing the caller's key afterwards leaves a started cipher
   * working.
   */
  Object clone();
}
