/*
 * Holds package-private constants for the version string, numeric version, build date and build
 * identifier.
 */
package com.rsa.cryptoj.cmp;

public final class VersionConstants {
   static final String VERSION = "6.2.6";
   static final double VERSION_NUMBER = 6.2600000000000002D;
   static final String BUILD_DATE = "20211006";
   static final String BUILD_ID = "1221";

   private VersionConstants() {
   }
}
