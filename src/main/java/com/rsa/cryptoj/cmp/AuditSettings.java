package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.log.CryptoObjectEventListener;

/**
 * Auditing of crypto object creation: on when com.rsa.cryptoj.eventhandler names a
 * CryptoObjectEventListener class, which is created once and shared by every module.
 */
final class AuditSettings {
  private static CryptoObjectEventListener listener;

  private AuditSettings() {
  }

  static boolean isEnabled() {
    // Read on every call, so this follows the current setting, while the listener, once created,
    // is kept.
    return SystemSettings.getEventHandler() != null;
  }

  /** Throws IllegalStateException when the named class cannot be made into a listener. */
  static synchronized CryptoObjectEventListener getListener() {
    // Synchronized so only one listener is created. A failed creation leaves it null, so the next
    // call tries again.
    if (listener == null) {
      String name = SystemSettings.getEventHandler();
      try {
        listener = (CryptoObjectEventListener) Class.forName(name).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new IllegalStateException("Cannot create event handler " + name, e);
      }
    }
    return listener;
  }
}
