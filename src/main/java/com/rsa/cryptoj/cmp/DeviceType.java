package com.rsa.cryptoj.cmp;

/**
 * Crypto devices a module can be taken from; toString() is the name a module reports through
 * CryptoModule.getDeviceType().
 */
public enum DeviceType {
  JAVA("Java"), NATIVE("Native"), PKCS11("PKCS11"), DEVICE("Device"), SOFTWARE("Software"),
  NONE("None");

  /** The default device: the Java module, which ModuleRegistry serves without native code. */
  public static final DeviceType DEFAULT = JAVA;
  /** A PKCS#11 token reached through the native module. */
  public static final DeviceType NCM = PKCS11;

  private final String label;

  DeviceType(String label) {
    this.label = label;
  }

  /**
   * Returns the label, not name(), so valueOf("Java") fails. NCM is the same constant as PKCS11
   * and also prints "PKCS11".
   */
  @Override
  public String toString() {
    return label;
  }
}
