/*
 * Holds process-wide platform and module state: Android or JNLP presence, the class loader and jar
 * holding the module, whether FIPS mode and the native library are active, and the ModuleConfig.
 * The static block decides these in order, and most getters return stored flags or delegate to
 * FipsProperties with the FIPS flag filled in. The ModuleConfig is loaded lazily under the class
 * lock on the first getConfig call, and that load also shuts down the executor.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.ModuleConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

public final class SystemSettings {
   private static final String moduleLoadError = "Problem Loading Module.";
   private static final String androidLoaderError = "Problem loading AndroidFips140Loader.";
   public static final String authModeError = "Invalid FIPS140 authentication mode for requested operation.";
   private static final String nativeLibBase = "ncm";
   private static final String nativeLibFips = "ncm_fips140";
   private static final String connectTimeoutKey = "com.rsa.cryptoj.connect.timeout";
   private static final String katStatusFileSuffix = ".com.rsa.cryptoj.fips140.katstatus.properties";
   /**
    * -1 means not yet read; getConnectTimeout replaces it with a value of 0 or more.
    */
   private static int cachedConnectTimeout = -1;
   private static final boolean androidPlatform;
   /**
    * Boxed so that null can mean undetermined; isFipsMode fills it on demand.
    */
   private static Boolean fipsModeFlag;
   private static final boolean nativeLoaded;
   private static final boolean jnlpAvailable;
   private static ClassLoader moduleClassLoader;
   private static File jarFile;
   private static Object androidContext;
   private static Class<?> moduleLoaderClass;
   private static ModuleConfig moduleConfig;
   private static final double legacyVersion = 6.25;
   private static final double requiredVersion = 6.251;
   private static final ExecutorService executor;

   /**
    * Loads the config through the module loader, then attaches the entropy source from
    * EntropySources; a failed load throws an Error before the entropy step.
    */
   private static synchronized void initConfig() {
      moduleConfig = loadConfig();
      moduleConfig.setEntropySource(EntropySources.getEntropySource());
   }

   /**
    * Any reflection failure, including an exception thrown by the invoked method, is rethrown as
    * an Error.
    */
   private static Object invokeStaticNoArg(Class<?> clazz, String methodName) {
      try {
         Method m = clazz.getDeclaredMethod(methodName);
         return m.invoke(null);
      } catch (NoSuchMethodException e) {
         throw new Error("Problem loading AndroidFips140Loader.", e);
      } catch (IllegalArgumentException e) {
         throw new Error("Problem loading AndroidFips140Loader.", e);
      } catch (IllegalAccessException e) {
         throw new Error("Problem loading AndroidFips140Loader.", e);
      } catch (InvocationTargetException e) {
         throw new Error("Problem loading AndroidFips140Loader.", e);
      }
   }

   /**
    * Null means the Android loader class is not on the class path; the static block then falls
    * back to non-FIPS settings.
    */
   private static Class<?> loadAndroidLoaderClass() {
      try {
         return Class.forName("com.rsa.jsafe.android.AndroidFips140Loader");
      } catch (ClassNotFoundException e) {
         return null;
      }
   }

   /**
    * Synchronized together with initConfig so concurrent callers load the module once. If loading
    * throws, moduleConfig stays null and the next call tries again.
    */
   public static synchronized ModuleConfig getConfig() {
      if (moduleConfig == null) {
         initConfig();
      }

      return moduleConfig;
   }

   /**
    * Either returns true or throws, since a failed load propagates rather than leaving a null
    * config.
    */
   public static boolean isModuleAvailable() {
      return getConfig() != null;
   }

   public static File getJarFile() {
      return jarFile;
   }

   /**
    * Uses moduleClassLoader, which the static block sets, and initialises the class; a missing
    * class becomes an Error.
    */
   private static Class<?> loadModuleLoaderClass() {
      try {
         return Class.forName("com.rsa.crypto.jcm.ModuleLoader", true, moduleClassLoader);
      } catch (ClassNotFoundException e) {
         throw new Error("Required JCM jar not found.", e);
      }
   }

   public static synchronized Class<?> getModuleLoaderClass() {
      if (moduleLoaderClass == null) {
         moduleLoaderClass = loadModuleLoaderClass();
      }

      return moduleLoaderClass;
   }

   /**
    * Picks ncm_fips140 in FIPS mode and ncm otherwise; any Throwable, such as
    * UnsatisfiedLinkError, just reports false.
    */
   private static boolean loadNativeLibrary() {
      String libName = isFipsMode() ? "ncm_fips140" : "ncm";

      try {
         System.loadLibrary(libName);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   private static boolean detectAndroid() {
      try {
         Class.forName("android.app.Activity");
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }

   private static boolean detectJnlp() {
      try {
         Class.forName("javax.jnlp.ServiceManager");
         return true;
      } catch (ClassNotFoundException e) {
         return false;
      }
   }

   public static boolean isAndroid() {
      return androidPlatform;
   }

   /**
    * The static block sets the flag on every path, so this lazy detection only matters if the flag
    * is read before that.
    */
   public static boolean isFipsMode() {
      if (fipsModeFlag == null) {
         fipsModeFlag = detectFipsMode();
      }

      return fipsModeFlag;
   }

   public static boolean isJnlp() {
      return jnlpAvailable;
   }

   public static File getConfigFile() {
      return FipsProperties.getConfigFile();
   }

   public static int getAuthLevel() {
      return FipsProperties.getAuthLevel(isFipsMode());
   }

   public static int getInitialMode() {
      return FipsProperties.getInitialMode(isFipsMode());
   }

   public static String getEventHandler() {
      return FipsProperties.getEventHandler();
   }

   public static boolean isAutoGenSerial() {
      return FipsProperties.isAutoGenSerial();
   }

   public static String getLogger() {
      return FipsProperties.getLogger();
   }

   public static boolean isNativeLoaded() {
      return nativeLoaded;
   }

   /**
    * requireLevel1 and requireLevel2 throw SecurityException unless getAuthLevel equals exactly
    * that level. Outside FIPS mode the level is always 1, so requireLevel2 always fails there.
    */
   public static void requireLevel1() {
      if (getAuthLevel() != 1) {
         throw new SecurityException("Invalid FIPS140 authentication mode for requested operation.");
      }
   }

   public static void requireLevel2() {
      if (getAuthLevel() != 2) {
         throw new SecurityException("Invalid FIPS140 authentication mode for requested operation.");
      }
   }

   public static String getDefaultRandomAlgorithm() {
      return FipsProperties.getDefaultRandomAlgorithm();
   }

   public static String getDefaultRandomName() {
      return FipsProperties.getDefaultRandomName();
   }

   public static double getLegacyVersion() {
      return 6.25;
   }

   public static double getRequiredVersion() {
      return 6.251;
   }

   public static String getNativePath() {
      return FipsProperties.getNativePath();
   }

   public static int getReseedTimeout() {
      return FipsProperties.getReseedTimeout();
   }

   public static boolean isCspReseed() {
      return FipsProperties.isCspReseed();
   }

   public static boolean isPersonalization() {
      return FipsProperties.isPersonalization();
   }

   public static boolean isSignCheck() {
      return FipsProperties.isSignCheck();
   }

   public static String getDefaultPbe() {
      return FipsProperties.getDefaultPbe();
   }

   public static boolean isMacOutput() {
      return FipsProperties.isMacOutput();
   }

   public static boolean isNameConstraint() {
      return FipsProperties.isNameConstraint();
   }

   public static boolean isStrictEncoding() {
      return FipsProperties.isStrictEncoding();
   }

   /**
    * Reads the property once and caches it. Unset, unparseable or negative values become 0: "-5"
    * and "ten" both give 0, and "3000" gives 3000.
    */
   public static int getConnectTimeout() {
      if (cachedConnectTimeout == -1) {
         String value = lookupProperty("com.rsa.cryptoj.connect.timeout");
         if (value == null) {
            cachedConnectTimeout = 0;
         } else {
            try {
               cachedConnectTimeout = Integer.parseInt(value);
               if (cachedConnectTimeout < 0) {
                  cachedConnectTimeout = 0;
               }
            } catch (Exception e) {
               cachedConnectTimeout = 0;
            }
         }
      }

      return cachedConnectTimeout;
   }

   static String lookupProperty(String key) {
      return FipsProperties.getProperty(key);
   }

   private static boolean detectFipsMode() {
      return ModuleJarLocator.isFips140Module();
   }

   /**
    * Calls the loader's static load method reflectively and accepts only a config whose version
    * equals getLegacyVersion exactly. A non-FIPS140 config is also refused when the authentication
    * level is 2. Each reflection failure maps to an Error with a numbered message.
    */
   private static ModuleConfig loadConfig() {
      Class<?> moduleLoaderClass = getModuleLoaderClass();

      ModuleConfig result;
      try {
         Method loadMethod = moduleLoaderClass.getDeclaredMethod("load");
         ModuleConfig config = (ModuleConfig)loadMethod.invoke(null);
         if (config.getVersionDouble() != getLegacyVersion()) {
            throw new Error("Problem Loading Module. JCM " + config.getVersionDouble() + " is the wrong version, should be " + getLegacyVersion() + ".");
         }

         if (!config.isFIPS140Compliant() && getAuthLevel() == 2) {
            throw new Error("Invalid security level for non-FIPS140 toolkit.");
         }

         result = config;
      } catch (NoSuchMethodException e) {
         throw new Error("Problem Loading Module.1", e);
      } catch (IllegalArgumentException e) {
         throw new Error("Problem Loading Module.2", e);
      } catch (IllegalAccessException e) {
         throw new Error("Problem Loading Module.3", e);
      } catch (InvocationTargetException e) {
         throw new Error("Problem Loading Module.4", e);
      } finally {
         // The executor is shut down after every load attempt, successful or not; off Android it
         // is null and this is skipped.
         if (executor != null) {
            executor.shutdown();
         }

      }

      return result;
   }

   public static ExecutorService getExecutor() {
      return executor;
   }

   /**
    * Only on Android does it look up the cu class by name and ask it for an executor; any
    * reflective failure, or a non-Android platform, gives null.
    */
   private static ExecutorService createExecutor() {
      if (isAndroid()) {
         try {
            Class<?> clazz = Class.forName("com.rsa.cryptoj.cmp.cu");
            Method method = clazz.getDeclaredMethod("getExecutor");
            return (ExecutorService)method.invoke(null);
         } catch (ClassNotFoundException e) {
         } catch (NoSuchMethodException e) {
         } catch (IllegalArgumentException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * An explicit path is used as given, and DISABLED in any case returns null to turn KAT status
    * saving off. An unset property falls back to a default location.
    */
   public static File getKatStatusFile() {
      String path = FipsProperties.getKatStatusFile();
      if (path == null) {
         return getKatStatusFallback();
      } else {
         return "DISABLED".equalsIgnoreCase(path) ? null : new File(path);
      }
   }

   /**
    * Off Android the file sits in the working directory. On Android it is resolved through the
    * context's getFileStreamPath, and a missing context or reflection failure gives null.
    */
   private static File getKatStatusFallback() {
      if (!isAndroid()) {
         return new File(System.getProperty("user.dir") + "/" + ".com.rsa.cryptoj.fips140.katstatus.properties");
      } else if (androidContext == null) {
         return null;
      } else {
         try {
            Method getFileStreamPath = androidContext.getClass().getMethod("getFileStreamPath", String.class);
            return (File)getFileStreamPath.invoke(androidContext, ".com.rsa.cryptoj.fips140.katstatus.properties");
         } catch (Exception e) {
            return null;
         }
      }
   }

   static {
      androidPlatform = detectAndroid();
      // The JNLP flag and executor must be ready before the module jar is located.
      jnlpAvailable = detectJnlp();
      executor = createExecutor();
      // On Android, FIPS mode needs the Android loader class present and reporting isLoaded true.
      // Otherwise this class's own loader is used, with no jar and FIPS mode off.
      if (androidPlatform) {
         Class<?> loader;
         if ((loader = loadAndroidLoaderClass()) == null || !(Boolean)invokeStaticNoArg(loader, "isLoaded")) {
            moduleClassLoader = SystemSettings.class.getClassLoader();
            jarFile = null;
            fipsModeFlag = false;
         } else {
            // The loader supplies the class loader, jar file and context used later by
            // loadModuleLoaderClass and getKatStatusFallback.
            moduleClassLoader = (ClassLoader)invokeStaticNoArg(loader, "getClassLoader");
            jarFile = (File)invokeStaticNoArg(loader, "getJarFile");
            fipsModeFlag = true;
            androidContext = invokeStaticNoArg(loader, "getContext");
         }
      } else {
         moduleClassLoader = SystemSettings.class.getClassLoader();
         // locateJarFile throws SecurityException if the jar cannot be found, which makes
         // initialisation of this class fail.
         jarFile = ModuleJarLocator.locateJarFile();
         fipsModeFlag = detectFipsMode();
      }

      // Runs last because loadNativeLibrary reads the FIPS flag set above to choose the library
      // name.
      nativeLoaded = loadNativeLibrary();
   }
}
