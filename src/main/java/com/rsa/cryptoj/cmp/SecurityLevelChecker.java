/*
 * Reports a security level derived from CryptoContext, and checks by scanning the stack whether
 * the current call runs inside a JCE jar-verification method.
 */
package com.rsa.cryptoj.cmp;

public class SecurityLevelChecker {
   public static final int LEVEL_NONE = 0;
   public static final int LEVEL_1 = 1;
   public static final int LEVEL_2 = 2;
   public static final int LEVEL_3 = 3;

   public static int getSecurityLevel() {
      return CryptoContext.isEnabled() ? 2 : 0;
   }

   /**
    * Builds a Throwable only to capture the current stack, and returns true if any frame matches
    * both the class and the method name exactly.
    */
   private static boolean hasStackFrame(String contextClass, String contextMethod) {
      Throwable exception = new Throwable();
      StackTraceElement[] stackInfo = exception.getStackTrace();

      for(int i = 0; i < stackInfo.length; ++i) {
         if (contextClass.equals(stackInfo[i].getClassName()) && contextMethod.equals(stackInfo[i].getMethodName())) {
            return true;
         }
      }

      return false;
   }

   public static boolean isJceVerified() {
      String contextClass;
      String contextMethod;
      // The frame searched for depends on the runtime: Java 17 or later without IBM, IBM, or
      // other. In the last case Android returns false without checking.
      if (ByteArrayUtil.isJava17OrLater() && !ByteArrayUtil.isIbm()) {
         contextClass = "javax.crypto.JarVerifier";
         contextMethod = "testSignatures";
      } else if (ByteArrayUtil.isIbm()) {
         contextClass = "javax.crypto.b";
         contextMethod = "c";
      } else {
         if (SystemSettings.isAndroid()) {
            return false;
         }

         contextClass = "javax.crypto.SunJCE_b";
         contextMethod = "c";
      }

      return hasStackFrame(contextClass, contextMethod);
   }
}
