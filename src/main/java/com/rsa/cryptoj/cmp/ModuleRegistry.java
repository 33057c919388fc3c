/*
 * Builds and caches CheckedCryptoModule instances, keyed by the mode name from
 * FipsContext.describeMode plus "/Java" or "/Native". The first request for a device type fills
 * its entries in a synchronized init method guarded by a flag. Outside FIPS mode that is one
 * module; in FIPS mode it is one per level from 0 to 2, each with the FipsPolicy that createHooks
 * picks for its level. getModuleFor then selects by device type. Native modules at auth level 2 in
 * FIPS mode, and every other device type, are built fresh on each call and not cached.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the crypto modules, keyed by FIPS mode name and device type.
 */
public class ModuleRegistry {
  /**
   * Entries are only added, by the two init methods, and never removed.
   */
  private static Map<String, CheckedCryptoModule> modules = new HashMap<String, CheckedCryptoModule>();
  /**
   * Once set, later calls return at once even when given a different context, so the first
   * caller's context decides the Java entries.
   */
  private static boolean javaInitialized = false;
  private static boolean nativeInitialized = false;
  private static final String NATIVE_UNAVAILABLE = "Native library not available";

  private static synchronized void initJavaModules(FipsContext argDeviceInfo) {
    if (javaInitialized) {
      return;
    }

    ModuleConfig config = CryptoContext.getModuleConfig(DeviceType.JAVA);

    // Outside FIPS mode only the mode-1 entry exists, with no-op hooks, so a lookup for any other
    // mode name returns null.
    if (!SystemSettings.isFipsMode()) {
      CryptoModule cm = config.newCryptoModule(argDeviceInfo.getPrimaryContext());
      CheckedCryptoModule fcm = new CheckedCryptoModule(cm, NoOpModuleHooks.INSTANCE);
      modules.put(FipsContext.describeMode(1) + "/Java",
          fcm);
    } else {
      FIPS140Context context = argDeviceInfo.getPrimaryContext();
      // All three Java modules share the caller's primary context; only their hooks differ by
      // level.
      for (int level = 0; level <= 2; level++) {
        CryptoModule cm = config.newCryptoModule(context);
        CheckedCryptoModule fcm = new CheckedCryptoModule(cm, createHooks(level, DeviceType.JAVA));
        modules.put(FipsContext.describeMode(level) + "/Java", fcm);
      }
    }
    javaInitialized = true;
  }

  /**
   * Retrieve a module for the given context, preferring the native device when it is loaded.
   *
   * @param argEnv
   *     A FipsContext describing the desired FIPS policy.
   * @return A Crypto Module that implements the described FIPS policy.
   */
  public static CryptoModule getModule(final FipsContext argEnv) {
    DeviceType preferred = SystemSettings.isNativeLoaded() ? DeviceType.NATIVE : DeviceType.JAVA;
    return getModuleFor(argEnv, preferred);
  }

  /**
   * Retrieve a module for the given context and device type.
   *
   * @param argEnv
   *     A FipsContext describing the desired FIPS policy.
   * @param argDeviceType
   *     A DeviceType describing the desired crypto device.
   * @return A Crypto Module that implements the described FIPS policy and device type.
   */
  public static CheckedCryptoModule getModuleFor(final FipsContext argEnv, DeviceType argDeviceType)
      throws ModuleUnavailableException {

    // Checked before any device lookup, so role 10 at auth level 2 fails with SecurityException
    // for every device type.
    if (SystemSettings.getAuthLevel() == 2 && argEnv.getRole() == 10){
      throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
    }

    if (argDeviceType == DeviceType.JAVA) {
      initJavaModules(argEnv);
      return modules.get(argEnv.getModeName() + "/Java");
    } else if (argDeviceType == DeviceType.NATIVE) {
      if (!SystemSettings.isNativeLoaded()) {
        throw new ModuleUnavailableException(NATIVE_UNAVAILABLE);
      }
      // In this case each call builds an uncached module from the caller's secondary context. The
      // cached path instead uses contexts that carry the role of whichever caller initialised them
      // first.
      if (SystemSettings.isFipsMode() && SystemSettings.getAuthLevel() == 2) {
        ModuleConfig config = CryptoContext.getModuleConfig(DeviceType.NATIVE);
        FIPS140Context fipsContext = argEnv.getSecondaryContext();
        return new CheckedCryptoModule(config.newCryptoModule(fipsContext), createHooks(argEnv.getMode(), argDeviceType));
      } else {
        initNativeModules(argEnv);
        return modules.get(argEnv.getModeName() + "/Native");
      }
    } else {
      // Any other device type also needs the native library, and native initialisation runs first
      // although its entries are not used here.
      if (!SystemSettings.isNativeLoaded()) {
        throw new ModuleUnavailableException(NATIVE_UNAVAILABLE);
      }
      initNativeModules(argEnv);
      CryptoModule ncm = CryptoContext.getNcmConfig().newCryptoModule(argEnv.getSecondaryContext());
      return new CheckedCryptoModule(ncm, createHooks(argEnv.getMode(), argDeviceType));
    }
  }

  private static synchronized void initNativeModules(FipsContext argDeviceInfo)
      throws ModuleUnavailableException {
    if (nativeInitialized) {
      return;
    }

    ModuleConfig config = CryptoContext.getModuleConfig(DeviceType.NATIVE);

    // Outside FIPS mode the single native entry is keyed by the first caller's mode, e.g. a mode-2
    // context yields SSL FIPS hooks under the mode-2 name; callers with other modes then find no
    // entry.
    if (!SystemSettings.isFipsMode()) {
      CryptoModule cm = config.newCryptoModule(argDeviceInfo.getSecondaryContext());
      CheckedCryptoModule fcm = new CheckedCryptoModule(cm, createHooks(argDeviceInfo.getMode(),
          DeviceType.NATIVE));
      modules
        .put(FipsContext.describeMode(argDeviceInfo.getMode()) + "/Native", fcm);
    } else {
      for (int level = 0; level <= 2; level++) {
        // Each level gets its own FIPS140Context, built with the role of the context that
        // triggered initialisation.
        FIPS140Context context = config.getFIPS140Context(level, argDeviceInfo.getRole());
        CryptoModule cm = config.newCryptoModule(context);
        CheckedCryptoModule fcm = new CheckedCryptoModule(cm, createHooks(level, DeviceType.NATIVE));
        modules.put(FipsContext.describeMode(level) + "/Native", fcm);
      }
    }

    nativeInitialized = true;
  }

  public static CryptoModule adaptModule(CryptoModule argModule,
      DeviceType argDeviceType) throws ModuleUnavailableException {
    // Device types are compared as strings. A module on a different device must be a
    // CheckedCryptoModule, or the cast throws ClassCastException. Its replacement is found through
    // the context its policy creates, so the mode carries over.
    if (argDeviceType.toString().equals(argModule.getDeviceType())) {
      return argModule;
    } else {
      CheckedCryptoModule fcm = (CheckedCryptoModule) argModule;
      return getModuleFor(fcm.getDeviceInfo(), argDeviceType);
    }
  }

  private static FipsPolicy createHooks(int level, DeviceType deviceType) {
    final FipsPolicy hooks;
    // Level 1 gets no-op hooks, 2 the SSL variant, and 0 or any other value the default policy.
    switch (level) {
    case 1:
      hooks = NoOpModuleHooks.INSTANCE;
      break;
    case 2:
      hooks = new DefaultFipsPolicy.SslFipsPolicy(deviceType);
      break;
    default:
      hooks = new DefaultFipsPolicy(deviceType);
      break;
    }
    return hooks;

  }

  public static CryptoModule getFirstAvailable(FipsContext argDeviceParms,
      List<DeviceType> argDeviceTypes) {
    // Tries device types in list order. Only ModuleUnavailableException moves on, so a
    // SecurityException or a null lookup result ends the search.
    for (DeviceType deviceType : argDeviceTypes) {
      try {
        return getModuleFor(argDeviceParms, deviceType);
      } catch (ModuleUnavailableException ex) {
        // Don't care, we'll just move onto the next one.
      }
    }
    // Reached for an empty list or when every device type was unavailable.
    throw new ModuleUnavailableException("No devices available.");
  }

  public static CheckedCryptoModule openNcmModule(int argMode, String argToken, String argHost,
      char[] argPass) {
    // The NCM config must be this concrete type; the opened module is wrapped with hooks for
    // argMode and not stored in the registry.
    com.rsa.crypto.ncm.c config = (com.rsa.crypto.ncm.c) CryptoContext.getNcmConfig();
    CryptoModule module = config.a(argMode, argToken, argHost, argPass);
    return new CheckedCryptoModule(module, createHooks(argMode, DeviceType.NCM));
  }

  public static CheckedCryptoModule openNcmModuleForContext(FipsContext argEnv, String argToken,
      String argHost, char[] argPass) {
    // Only the context's mode is used; its role is ignored.
    return openNcmModule(argEnv.getMode(), argToken, argHost, argPass);
  }
}
