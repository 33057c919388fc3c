package com.rsa.crypto;

/** A password used as key material (PBE, PBKDF2, scrypt). */
public interface PasswordKey extends SecretKey {
  /**
   * A char array rather than a String, so the password can be overwritten after use.
   */
  char[] getPassword();
}
