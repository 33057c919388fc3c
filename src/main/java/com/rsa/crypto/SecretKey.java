package com.rsa.crypto;

/** A symmetric key; the raw key bytes may be absent for device keys. */
public interface SecretKey extends Key {
  /**
   * May return null for device keys whose bytes never leave the module.
   */
  byte[] getKeyData();
}
