package com.rsa.cryptoj.cmp;

/** JCE keys that wrap module key material and can wipe it. */
public interface KeyExtensions {
  /**
   * Overwrites the module key material that this key wraps.
   */
  void clearSensitiveData();
}
