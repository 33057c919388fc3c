/*
 * Reports version details as string and number literals that match VersionConstants, rather than
 * reading its fields.
 */
package com.rsa.cryptoj.cmp;

public final class VersionInfo {
   private VersionInfo() {
   }

   public static String getVersion() {
      return "6.2.6";
   }

   public static double getVersionNumber() {
      return 6.2600000000000002D;
   }

   /**
    * Joins a fixed prefix, the version, the build date and the build id, separated by single
    * spaces.
    */
   public static String getFullVersionString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("CRYPTOJ ");
      buffer.append("6.2.6");
      buffer.append(" ");
      buffer.append("20211006");
      buffer.append(" ");
      buffer.append("1221");
      return buffer.toString();
   }

   public static String getProductName() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Crypto-J ");
      buffer.append("6.2.6");
      return buffer.toString();
   }

   public static String getBuildDate() {
      return "20211006";
   }

   public static String getBuildId() {
      return "1221";
   }
}
