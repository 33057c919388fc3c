/*
 * Lazily creates a single-thread executor for two specific Android device and release
 * combinations, and returns null on every other device.
 */
package com.rsa.cryptoj.cmp;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Looked up by name through reflection.
public class cu {
   private static ExecutorService executor;
   private static boolean initialized = false;

   public static synchronized ExecutorService getExecutor() {
      if (!initialized) {
         if (Build.MODEL.equalsIgnoreCase("pixel") && Build.VERSION.RELEASE.equalsIgnoreCase("o")) {
            executor = Executors.newFixedThreadPool(1, new ExecutorThreadFactory());
         } else if (Build.MODEL.equalsIgnoreCase("Nexus 9") && Build.VERSION.RELEASE.startsWith("7.")) {
            executor = Executors.newFixedThreadPool(1, new ExecutorThreadFactory());
         }
      }

      // Set even when no executor was made, so the device check runs only once and later calls
      // return the cached value.
      initialized = true;
      return executor;
   }
}
