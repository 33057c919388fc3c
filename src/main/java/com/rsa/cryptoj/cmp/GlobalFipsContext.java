package com.rsa.cryptoj.cmp;

/**
* Global context which is initialized to current context setting.
*/
public class GlobalFipsContext {

  /** The current. */
  private static FipsContext current;

  static {
    // Under level 2 authentication this starts as null, so a context must be set or loaded
    // explicitly.
    current = createDefaultContext();
  }

  /**
   * Sets the "global" context. This may be set to null, meaning there is no global context.
   *
   * @param context
   *          The new global context.
   */
  public static synchronized void setCurrent(FipsContext context) {
    current = context;
  }

  /**
   * Gets the "global" context; not available in level 2 authentication mode.
   */
  public static synchronized FipsContext getCurrent() {
    // At security level 2 this throws even if a context has been set through setCurrent.
    if (CryptoContext.getChecker().getSecurityLevel() != 2) {
      return current;
    }
    throw new SecurityException("Cannot use a global FIPS140 context in level 2 authentication mode.");
  }

  /**
   * Creates the default context.
   *
   * @return the FIPS140 context, or null in level 2 authentication mode
   */
  private static FipsContext createDefaultContext() {
    // Level 2 needs ICV data to load a context, which is not available at class load, so no
    // default is built.
    if (SystemSettings.getAuthLevel() == 2) {
      return null;
    }
    return FipsContext.createContext(SystemSettings.getInitialMode(), FipsContext.ROLE_USER);
  }
}
