/*
 * Reads the toolkit's FIPS 140 and related settings once, in the static block, from Security
 * properties with System properties as fallback, and keeps them in final fields, so later property
 * changes are not seen. The initial mode may come from three keys that must agree. The default
 * random name is checked against a fixed alias table. The authentication and initial modes are
 * only interpreted when a caller asks, using the FIPS flag the caller passes in.
 */
package com.rsa.cryptoj.cmp;

import java.io.File;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public final class FipsProperties {
   private static final String invalidUseMessage = "Invalid use of the FIPS140 security level APIs";
   private static final String jceInitialModeKey = "com.rsa.cryptoj.jce.fips140initialmode";
   private static final String jsafeInitialModeKey = "com.rsa.cryptoj.jsafe.fips140initialmode";
   private static final String initialModeKey = "com.rsa.cryptoj.fips140initialmode";
   private static final String eventHandlerKey = "com.rsa.cryptoj.eventhandler";
   private static final String loggerKey = "com.rsa.crypto.logger";
   private static final String authKey = "com.rsa.cryptoj.fips140auth";
   private static final String autoSerialKey = "com.rsa.cryptoj.autogenserialnum";
   private static final String reseedTimeoutKey = "com.rsa.cryptoj.random.reseedtimeout";
   private static final String disableCspReseedKey = "com.rsa.cryptoj.random.disablecspreseed";
   private static final String disablePersonalKey = "com.rsa.cryptoj.random.disablepersonal";
   private static final String disableSignCheckKey = "com.rsa.cryptoj.signature.rsa.disablesigncheck";
   private static final String defaultPbeKey = "com.rsa.cryptoj.pkcs12.defaultpbe";
   private static final String outputMacKey = "com.rsa.cryptoj.pkcs12.outputmac";
   private static final String configFileKey = "com.rsa.cryptoj.configfile";
   private static final String strictEncodingKey = "com.rsa.cryptoj.cert.strictencoding";
   private static final String defaultRandomKey = "com.rsa.crypto.default.random";
   private static final String nativePathKey = "com.rsa.cryptoj.native.fips140.path";
   private static final String katStatusFileKey = "com.rsa.cryptoj.fips140.katstatus.file";
   private static final String nameConstraintKey = "com.rsa.cryptoj.process.nameconstraint.extn";
   private static final String disableBlindingKey = "com.rsa.cryptoj.disable.blinding";
   private static final boolean nameConstraintEnabled;
   private static final String eventHandler;
   private static final String logger;
   public static final String initialMode;
   private static final String nativePath;
   public static final String authMode;
   private static final boolean autoGenSerial;
   private static final int reseedTimeout;
   public static final String configFile;
   public static final String defaultRandom;
   private static final boolean cspReseed;
   private static final int defaultReseedTimeout = 300000;
   private static final boolean personalization;
   private static final boolean signCheck;
   private static final String defaultPbe;
   private static final String pbes2Name = "PBES2";
   private static final boolean outputMac;
   private static final boolean strictEncoding;
   private static final String katStatusFile;
   private static final boolean blindingDisabled;
   /**
    * Keys are the accepted default-random names; values are the algorithm strings returned by
    * getDefaultRandomAlgorithm.
    */
   private static final Map<String, String> algorithmAliases;

   /**
    * A missing or unrecognised name silently becomes CTRDRBG128. For example, "HMACDRBG" is kept
    * while "SHA1PRNG" is replaced.
    */
   private static String resolveDefaultRandom() {
      String value = getProperty("com.rsa.crypto.default.random");
      return isUnknownRandom(value) ? "CTRDRBG128" : value;
   }

   /**
    * Several names share one target: HMACDRBG and HMACDRBG128 both map to HMACDRBG/128/SHA1, and
    * FIPS186PRNG maps to FIPS186Random. Lookups are case-sensitive.
    */
   private static Map<String, String> buildAliasMap() {
      Map<String, String> aliases = new HashMap<>();
      aliases.put("HMACDRBG256", "HMACDRBG/256/SHA256");
      aliases.put("HMACDRBG", "HMACDRBG/128/SHA1");
      aliases.put("HMACDRBG128", "HMACDRBG/128/SHA1");
      aliases.put("HMACDRBG192", "HMACDRBG/192/SHA224");
      aliases.put("HASHDRBG256", "HASHDRBG/256/SHA256");
      aliases.put("HASHDRBG", "HASHDRBG/128/SHA1");
      aliases.put("HASHDRBG128", "HASHDRBG/128/SHA1");
      aliases.put("HASHDRBG192", "HASHDRBG/192/SHA224");
      aliases.put("CTRDRBG256", "CTRDRBG/256");
      aliases.put("CTRDRBG", "CTRDRBG/128");
      aliases.put("CTRDRBG128", "CTRDRBG/128");
      aliases.put("CTRDRBG192", "CTRDRBG/192");
      aliases.put("FIPS186Random", "FIPS186Random");
      aliases.put("FIPS186PRNG", "FIPS186Random");
      return aliases;
   }

   private static boolean isUnknownRandom(String alg) {
      return alg == null || !algorithmAliases.containsKey(alg);
   }

   /**
    * Reads only Security properties and requires every key that is set to hold the same value. For
    * example, key1 unset with key2 and key3 both "FIPS140_MODE" gives "FIPS140_MODE". Key2
    * "FIPS140_MODE" with key3 "NON_FIPS140_MODE" throws SecurityException. All three unset returns
    * null.
    */
   private static String resolveSecurityProperty(String key1, String key2, String key3, String errorLabel) {
      String val1 = Security.getProperty(key1);
      String val2 = Security.getProperty(key2);
      String val3 = Security.getProperty(key3);
      if (val1 == null) {
         if (val2 == null) {
            return val3;
         } else if (val3 == null) {
            return val2;
         } else if (val2.equals(val3)) {
            return val3;
         } else {
            throw new SecurityException("Conflicting " + errorLabel + " security properties are set.");
         }
      } else if (val2 == null) {
         if (val3 == null) {
            return val1;
         } else if (val1.equals(val3)) {
            return val3;
         } else {
            throw new SecurityException("Conflicting " + errorLabel + " security properties are set.");
         }
      } else if (val3 == null) {
         if (val1.equals(val2)) {
            return val1;
         } else {
            throw new SecurityException("Conflicting " + errorLabel + " security properties are set.");
         }
      } else if (val1.equals(val2) && val1.equals(val3)) {
         return val3;
      } else {
         throw new SecurityException("Conflicting " + errorLabel + " security properties are set.");
      }
   }

   /**
    * An unset or empty config-file property throws ParseFailure instead of returning a File; the
    * path is not checked for existence here.
    */
   static File getConfigFile() {
      if (configFile != null && configFile.length() != 0) {
         return new File(configFile);
      } else {
         throw new ParseFailure("Invalid use of the FIPS140 security level APIs");
      }
   }

   /**
    * Outside FIPS mode the level is always 1, whatever is configured. In FIPS mode an unset value
    * or LEVEL1 gives 1 and LEVEL2 gives 2 (case-insensitive); anything else throws
    * SecurityException.
    */
   public static int getAuthLevel(boolean isFipsMode) {
      if (!isFipsMode) {
         return 1;
      } else if (authMode != null && !authMode.equalsIgnoreCase("LEVEL1")) {
         if (authMode.equalsIgnoreCase("LEVEL2")) {
            return 2;
         } else {
            throw new SecurityException("Unsupported FIPS140 authentication mode: " + authMode);
         }
      } else {
         return 1;
      }
   }

   /**
    * Maps the configured name case-insensitively: both FIPS140 modes give 0, NON_FIPS140_MODE
    * gives 1, and both SSL modes give 2. An unset or unknown value falls back to 0 in FIPS mode
    * and 1 otherwise.
    */
   static int getInitialMode(boolean isFipsMode) {
      if ("FIPS140_MODE".equalsIgnoreCase(initialMode)) {
         return 0;
      } else if ("FIPS140_ECC_MODE".equalsIgnoreCase(initialMode)) {
         return 0;
      } else if ("NON_FIPS140_MODE".equalsIgnoreCase(initialMode)) {
         return 1;
      } else if ("FIPS140_SSL_MODE".equalsIgnoreCase(initialMode)) {
         return 2;
      } else if ("FIPS140_SSL_ECC_MODE".equalsIgnoreCase(initialMode)) {
         return 2;
      } else {
         return isFipsMode ? 0 : 1;
      }
   }

   static String getEventHandler() {
      return eventHandler;
   }

   static boolean isAutoGenSerial() {
      return autoGenSerial;
   }

   static String getLogger() {
      return logger;
   }

   /**
    * Returns the expanded algorithm string, for example CTRDRBG/128 for CTRDRBG128. It is never
    * null, because defaultRandom is always a key of the alias map.
    */
   static String getDefaultRandomAlgorithm() {
      return algorithmAliases.get(defaultRandom);
   }

   static String getDefaultRandomName() {
      return defaultRandom;
   }

   static String getKatStatusFile() {
      return katStatusFile;
   }

   static String getNativePath() {
      return nativePath;
   }

   static int getReseedTimeout() {
      return reseedTimeout;
   }

   static boolean isCspReseed() {
      return cspReseed;
   }

   static boolean isPersonalization() {
      return personalization;
   }

   static boolean isSignCheck() {
      return signCheck;
   }

   static String getDefaultPbe() {
      return defaultPbe;
   }

   static boolean isMacOutput() {
      return outputMac;
   }

   static boolean isNameConstraint() {
      return nameConstraintEnabled;
   }

   static boolean isStrictEncoding() {
      return strictEncoding;
   }

   public static boolean isBlindingDisabled() {
      return blindingDisabled;
   }

   /**
    * Security properties take priority, and the System property is consulted only when the
    * Security property is null. Null is returned if both are unset.
    */
   static String getProperty(String key) {
      String value = Security.getProperty(key);
      return value != null ? value : System.getProperty(key);
   }

   /**
    * Uses the same lookup order as getProperty, substituting defaultValue only when both sources
    * are null; an empty string is returned as is.
    */
   static String getPropertyOrDefault(String key, String defaultValue) {
      String value = Security.getProperty(key);
      if (value == null) {
         value = System.getProperty(key);
      }

      return value == null ? defaultValue : value;
   }

   /**
    * A missing or non-integer value yields defaultValue, so "300s" becomes the default rather than
    * an error. Negative numbers are accepted unchanged.
    */
   static int getIntProperty(String key, int defaultValue) {
      String value = getProperty(key);
      if (value == null) {
         return defaultValue;
      } else {
         try {
            return Integer.parseInt(value);
         } catch (NumberFormatException e) {
            return defaultValue;
         }
      }
   }

   /**
    * Conflicting Security properties still throw. Only when none of the three is set does it read
    * a System property, and then only for key1.
    */
   static String getPropertyWithFallback(String key1, String key2, String key3, String errorLabel) {
      String value = resolveSecurityProperty(key1, key2, key3, errorLabel);
      return value != null ? value : System.getProperty(key1);
   }

   static {
      // The alias map is needed before the default random algorithm is resolved.
      algorithmAliases = buildAliasMap();
      // The initial mode may be set under three keys; the general key is the only one also checked
      // as a System property.
      initialMode = getPropertyWithFallback("com.rsa.cryptoj.fips140initialmode", "com.rsa.cryptoj.jsafe.fips140initialmode", "com.rsa.cryptoj.jce.fips140initialmode", "fips140initialmode");
      eventHandler = getProperty("com.rsa.cryptoj.eventhandler");
      authMode = getProperty("com.rsa.cryptoj.fips140auth");
      configFile = getProperty("com.rsa.cryptoj.configfile");
      defaultRandom = resolveDefaultRandom();
      logger = getProperty("com.rsa.crypto.logger");
      katStatusFile = getProperty("com.rsa.cryptoj.fips140.katstatus.file");
      nativePath = getProperty("com.rsa.cryptoj.native.fips140.path");
      // Boolean.parseBoolean is true only for "true" in any case, so an unset value or another
      // value such as "yes" leaves serial auto-generation off.
      autoGenSerial = Boolean.parseBoolean(getProperty("com.rsa.cryptoj.autogenserialnum"));
      // The default of 300000 also applies when the value cannot be parsed.
      reseedTimeout = getIntProperty("com.rsa.cryptoj.random.reseedtimeout", 300000);
      // These three are disable switches, so they are negated: unset means the feature stays on,
      // and only "true" turns it off.
      cspReseed = !Boolean.parseBoolean(getProperty("com.rsa.cryptoj.random.disablecspreseed"));
      personalization = !Boolean.parseBoolean(getProperty("com.rsa.cryptoj.random.disablepersonal"));
      signCheck = !Boolean.parseBoolean(getProperty("com.rsa.cryptoj.signature.rsa.disablesigncheck"));
      defaultPbe = getPropertyOrDefault("com.rsa.cryptoj.pkcs12.defaultpbe", "PBES2");
      // These options default to the string "true" when unset. Any set value other than "true"
      // (ignoring case), for example "1", turns the option off.
      outputMac = Boolean.parseBoolean(getPropertyOrDefault("com.rsa.cryptoj.pkcs12.outputmac", "true"));
      nameConstraintEnabled = Boolean.parseBoolean(getPropertyOrDefault("com.rsa.cryptoj.process.nameconstraint.extn", "true"));
      strictEncoding = Boolean.parseBoolean(getPropertyOrDefault("com.rsa.cryptoj.cert.strictencoding", "true"));
      // Blinding stays enabled unless the property is "true", ignoring case.
      blindingDisabled = Boolean.parseBoolean(getPropertyOrDefault("com.rsa.cryptoj.disable.blinding", "false"));
   }
}
