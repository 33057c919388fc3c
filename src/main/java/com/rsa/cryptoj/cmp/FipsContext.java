package com.rsa.cryptoj.cmp;

import com.rsa.crypto.FIPS140Context;

import java.io.File;

/**
 * FIPS140 Context that includes role in addition to state (FIPS140 or non FIPS140 ops allowed)
 */
public final class FipsContext {

  /** FIPS140 mode */
  public static final int MODE_FIPS140 = 0;
  /** Non FIPS140 mode */
  public static final int MODE_NON_FIPS140 = 1;
  /** FIPS140 SSL mode */
  public static final int MODE_FIPS140_SSL = 2;
  /** Role of Crypto Officer */
  public static final int ROLE_CRYPTO_OFFICER = 10;
  /** Role of User */
  public static final int ROLE_USER = 11;

  /** My mode. */
  private int mode;

  /** My role. */
  private int role;

  /** Underlying primary context. */
  private FIPS140Context primaryContext;

  /** Underlying secondary context. */
  private FIPS140Context secondaryContext;

  /**
   * Creates a 140 context with an associated mode and role.
   * 
   * @param mode
   *          the mode Must be MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   * @param role
   *          the role to use Must be ROLE_USER or ROLE_CRYPTO_OFFICER.
   */
  private FipsContext(int mode, int role) {
    setMode(mode);
    setRole(role);
  }

  /**
   * Creates a context with an associated mode and role.
   * 
   * @param mode
   *          the mode Must be MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   * @param role
   *          the role to use Must be ROLE_USER or ROLE_CRYPTO_OFFICER
   * @param icvData
   *          the icv data
   * @param binaryPath
   *          the binary path
   */
  private FipsContext(int mode, int role, byte[] icvData, File binaryPath) {
    this(mode, role);
    // The underlying contexts are always requested in MODE_FIPS140 with the ICV data, whatever
    // mode this object records.
    primaryContext = CryptoContext.getPrimaryProvider().getFIPS140Context(MODE_FIPS140, role, icvData, binaryPath);
    // The secondary context is made now only when native code is loaded. Otherwise it is made
    // later, without ICV data, by getSecondaryContext.
    if (SystemSettings.isNativeLoaded()) {
      secondaryContext = CryptoContext.getSecondaryProvider().getFIPS140Context(MODE_FIPS140, role, icvData,
        binaryPath);
    }
  }

  /**
   * Gets the primary context.
   * 
   * @return the primary context
   */
  public synchronized FIPS140Context getPrimaryContext() {
    // The lazily made primary context takes its mode from the system FIPS setting, not from this
    // object's mode.
    if (primaryContext == null) {
      primaryContext = CryptoContext.getPrimaryProvider().getFIPS140Context(
        SystemSettings.isFipsMode() ? MODE_FIPS140 : MODE_NON_FIPS140, role);
    }
    return primaryContext;
  }

  /**
   * Gets the secondary context.
   * 
   * @return the secondary context
   */
  public synchronized FIPS140Context getSecondaryContext() {
    if (secondaryContext == null) {
      // Unlike the primary context, the lazily made secondary context uses this object's own mode.
      secondaryContext = CryptoContext.getSecondaryProvider().getFIPS140Context(mode, role);
    }
    return secondaryContext;
  }

  /**
   * Gets the mode.
   * 
   * @return the mode Returns MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   */
  public int getMode() {
    return mode;
  }

  /**
   * Gets the role.
   * 
   * @return the role Returns ROLE_USER or ROLE_CRYPTO_OFFICER.
   */
  public int getRole() {
    return role;
  }

  /**
   * Checks if is fips140 mode (includes ssl mode).
   * 
   * @return true, if is FIPS140 mode
   */
  public boolean isFipsMode() {
    return !isNonFipsMode();
  }

  /**
   * Checks if is ssl fips140 mode.
   * 
   * @return true, if is SSL mode
   */
  public boolean isSslMode() {
    return mode == MODE_FIPS140_SSL;
  }

  /**
   * Checks if is legacy mode.
   * 
   * @return always false
   */
  public boolean isLegacy() {
    return false;
  }

  /**
   * Checks if is non fips140 mode.
   * 
   * @return true, if is non fips140 mode
   */
  public boolean isNonFipsMode() {
    return mode == MODE_NON_FIPS140;
  }

  /**
   * Checks if is user role.
   * 
   * @return true, if is user role
   */
  public boolean isUserRole() {
    return getRole() == ROLE_USER;
  }

  /**
   * Checks if is crypto officer.
   * 
   * @return true, if is crypto officer
   */
  public boolean isCryptoOfficer() {
    return getRole() == ROLE_CRYPTO_OFFICER;
  }

  /**
   * Gets the mode name.
   * 
   * @return the mode name
   */
  public String getModeName() {
    return describeMode(mode);
  }

  /**
   * Require user role.
   */
  public void requireUserRole() {
    // Outside FIPS mode or below level 2, any role passes.
    if (SystemSettings.isFipsMode() && SystemSettings.getAuthLevel() == 2 && !isUserRole()) {
      throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
    }
  }

  /**
   * Create a context with the associated mode.
   * 
   * @param mode
   *          the mode Must be MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   * @param role
   *          the role to use Must be ROLE_USER or ROLE_CRYPTO_OFFICER.
   * @return the FIPS140 context
   */
  public static FipsContext createContext(int mode, int role) {
    return new FipsContext(mode, role);
  }

  /**
   * For level 2 authentication load a context with an associated mode using the supplied ICV data.
   * 
   * @param mode
   *          the mode Must be MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   * @param role
   *          the role to use Must be ROLE_USER or ROLE_CRYPTO_OFFICER.
   * @param icvData
   *          the icv data
   * @param binaryPath
   *          the binary path
   * @return the FIPS140 context
   */
  public static FipsContext loadContext(int mode, int role, byte[] icvData, File binaryPath) {
    // Throws unless the system is at authentication level 2, so ICV-loaded contexts exist only
    // there.
    SystemSettings.requireLevel2();
    return new FipsContext(mode, role, icvData, binaryPath);
  }

  /**
   * Derive a (new) context from an existing context with an new associated mode.
   * 
   * @param mode
   *          the mode Must be MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   * @param context
   *          the context to be used as basis for the new context.
   * @return the FIPS140 context
   */
  public static FipsContext deriveContext(int mode, FipsContext context) {
    // The new context keeps the old role and only the mode changes.
    FipsContext rc = new FipsContext(mode, context.getRole());
    // At level 2 the ICV-loaded underlying contexts are shared, because they cannot be rebuilt
    // without the ICV data. Elsewhere they are created lazily on first use.
    if (SystemSettings.getAuthLevel() == 2) {
      rc.primaryContext = context.primaryContext;
      rc.secondaryContext = context.secondaryContext;
    }
    return rc;
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    String modeS = getModeName();
    String roleS = getRole() == ROLE_USER ? "USER" : "CRYPTO_OFFICER"; //$NON-NLS-1$//$NON-NLS-2$
    return modeS + "/" + roleS; //$NON-NLS-1$
  }

  /**
   * Describe mode.
   * 
   * @param mode
   *          the mode
   * @return the string
   */
  public static String describeMode(int mode) {
    switch (mode) {
      case FipsContext.MODE_FIPS140:
        return "FIPS140"; //$NON-NLS-1$
      case FipsContext.MODE_NON_FIPS140:
        return "NON_FIPS140"; //$NON-NLS-1$
      case FipsContext.MODE_FIPS140_SSL:
        return "FIPS140_SSL"; //$NON-NLS-1$
      default:
        // setMode admits only the three modes, so for an existing context this branch is reached
        // only when describeMode is called directly with another value.
        throw new Error("Invalid State");
    }
  }

  /**
   * Sets the mode.
   * 
   * @param mode
   *          the mode Must be MODE_FIPS140, MODE_NON_FIPS140, or MODE_FIPS140_SSL.
   * @throws SecurityException
   *           When the mode is invalid.
   */
  private void setMode(int mode) throws SecurityException {
    // Invalid values are rejected when the context is built, so mode always holds one of the three
    // constants.
    if (mode != MODE_FIPS140 && mode != MODE_NON_FIPS140 && mode != MODE_FIPS140_SSL) {
      throw new SecurityException("Invalid mode.");
    }
    this.mode = mode;
  }

  /**
   * Sets the role.
   * 
   * @param role
   *          the role Must be ROLE_CRYPTO_OFFICER or ROLE_USER.
   * @throws SecurityException
   *           When the role is invalid.
   */
  private void setRole(int role) throws SecurityException {
    if (role != ROLE_CRYPTO_OFFICER && role != ROLE_USER) {
      throw new SecurityException("Invalid role.");
    }
    this.role = role;
  }

  /**
   * In FIPS140 mode with security level 2, requires the given context to be present and in the
   * <code>USER</code> role.
   * 
   * @param context
   *          the context
   * @throws SecurityException
   *           if the context is null or not in the <code>USER</code> role.
   */
  public static void checkUserRole(FipsContext context) {
    // The check applies only in FIPS mode at level 2. In that case a null context is rejected too.
    if (!SystemSettings.isFipsMode() || SystemSettings.getAuthLevel() != 2) {
      return;
    }
    if (context == null || !context.isUserRole()) {
      throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
    }
  }
}
