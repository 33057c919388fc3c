package com.rsa.cryptoj.cmp;

import com.rsa.crypto.ModuleConfig;

/**
 * Hands out the module configurations: the Java module (primary) and the native module
 * (secondary, also serving PKCS#11 tokens), and the security level checker.
 */
final class CryptoContext {
  private static final SecurityLevelChecker CHECKER = new SecurityLevelChecker();
  private static ModuleConfig nativeConfig;

  private CryptoContext() {
  }

  static ModuleConfig getModuleConfig(DeviceType type) {
    // Any type other than JAVA selects the native module, which throws ModuleUnavailableException
    // when it is not loaded.
    return type == DeviceType.JAVA ? SystemSettings.getConfig() : getNativeConfig();
  }

  /**
   * The PKCS#11 path needs no loaded native library of its own: the ncm module (here the
   * stand-in under stubs/) reaches the token through the library its caller names.
   */
  static ModuleConfig getNcmConfig() {
    // Unlike getNativeConfig, this does not require SystemSettings.isNativeLoaded(); both share
    // the same cached configuration.
    return loadNativeConfig();
  }

  static ModuleConfig getPrimaryProvider() {
    return SystemSettings.getConfig();
  }

  static ModuleConfig getSecondaryProvider() {
    return getNativeConfig();
  }

  static SecurityLevelChecker getChecker() {
    return CHECKER;
  }

  /** True when level 2 (role-based) authentication is in force. */
  static boolean isEnabled() {
    // Only level 2 exactly counts.
    return SystemSettings.getAuthLevel() == 2;
  }

  /** The native module's configuration, from com.rsa.crypto.ncm.ModuleLoader.load(). */
  private static ModuleConfig getNativeConfig() {
    if (!SystemSettings.isNativeLoaded()) {
      throw new ModuleUnavailableException("Native library not available");
    }
    return loadNativeConfig();
  }

  /**
   * Synchronized so a successful load() runs once. A failure is not cached, so the next call tries
   * again.
   */
  private static synchronized ModuleConfig loadNativeConfig() {
    if (nativeConfig == null) {
      try {
        // Loaded by name, so this class links without the ncm module. An exception thrown by
        // load() also becomes ModuleUnavailableException.
        nativeConfig = (ModuleConfig) Class.forName("com.rsa.crypto.ncm.ModuleLoader")
            .getDeclaredMethod("load").invoke(null);
      } catch (ReflectiveOperationException e) {
        throw new ModuleUnavailableException("Native module not available: " + e);
      }
    }
    return nativeConfig;
  }
}
