package com.rsa.crypto;

/** Named module-level operations; "gcmIV" with a null argument gives 12 fresh nonce bytes. */
public interface ModuleOperations {
  /**
   * Returns Object, so callers cast by op; "gcmIV" gives a 12-byte array.
   */
  Object perform(String op, Object arg);
}
