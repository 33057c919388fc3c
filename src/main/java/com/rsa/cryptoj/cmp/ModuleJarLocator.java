/*
 * Finds the jar file holding the module's ModuleLoader class. The class URL comes from a
 * class-resource lookup under JNLP, or from its protection domain's code source otherwise.
 * fileFromUrl then turns jar:, vfs: or path URLs into a File.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.jcm.ModuleLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

public class ModuleJarLocator {
   private static Class<?> moduleClass;

   /**
    * Never returns null: when no URL or file can be derived, it throws SecurityException.
    */
   public static File locateJarFile() {
      URL url = null;
      if (SystemSettings.isJnlp()) {
         // Under JNLP the class is located as a resource of itself, giving the URL of its .class
         // entry.
         url = moduleClass.getResource(toClassResourcePath(moduleClass.getName()));
      } else {
         PrivilegedAction<URL> privilegedAction = new PrivilegedAction<URL>() {
            public URL run() {
               return getLocation();
            }

            URL getLocation() {
               URL url;
               try {
                  // A SecurityException while reading the protection domain or code source yields
                  // null, which ends in the SecurityException below.
                  ProtectionDomain protectionDomain = ModuleJarLocator.moduleClass.getProtectionDomain();
                  CodeSource codeSource = protectionDomain.getCodeSource();
                  url = codeSource.getLocation();
               } catch (SecurityException e) {
                  return null;
               }

               return url;
            }
         };
         url = AccessController.doPrivileged(privilegedAction);
      }

      File file = fileFromUrl(url);
      if (file == null) {
         throw new SecurityException("Required jcm jar file not found.");
      } else {
         return file;
      }
   }

   /**
    * Returns null only for a null URL. Otherwise the result is the opened jar's own name, or the
    * decoded path when opening the jar failed.
    */
   private static File fileFromUrl(URL url) {
      if (url == null) {
         return null;
      } else {
         JarFile jarFile = null;
         File file = null;
         String protocol = url.getProtocol();
         if (protocol.equals("jar")) {
            jarFile = jarFromJarUrl(url);
         }

         if (protocol.equals("vfs")) {
            jarFile = jarFromVfs(url);
         } else {
            try {
               String decoded = url.getPath();
               // Dropping five characters keeps the leading slash, so "file:/opt/m.jar" becomes
               // "/opt/m.jar"; %20 and other escapes are then decoded as UTF-8.
               if (decoded.startsWith("file:/")) {
                  decoded = decoded.substring(5);
               }

               file = new File(URLDecoder.decode(decoded, "UTF-8"));
               jarFile = new JarFile(file);
            } catch (IOException e) {
            }
         }

         if (jarFile != null) {
            file = new File(jarFile.getName());
            closeQuietly(jarFile);
         }

         return file;
      }
   }

   /**
    * Resolves JBoss VFS URLs reflectively by calling the first declared method named getRootURL
    * statically with the connection content. Any failure, including the class being absent, gives
    * null.
    */
   private static JarFile jarFromVfs(URL url) {
      URL jarUrl = null;

      try {
         URLConnection connection = url.openConnection();
         Class<?> utilClass = Class.forName("org.jboss.vfs.VFSUtils");
         Method[] method = utilClass.getDeclaredMethods();

         for(int i = 0; i < method.length; ++i) {
            if (method[i].getName().equals("getRootURL")) {
               jarUrl = (URL)method[i].invoke(null, connection.getContent());
               break;
            }
         }

         return jarUrl != null ? jarFromJarUrl(jarUrl) : null;
      } catch (Throwable e) {
         return null;
      }
   }

   private static JarFile jarFromJarUrl(URL url) {
      JarFile jarFile = null;

      try {
         JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
         jarFile = jarConnection.getJarFile();
      } catch (Throwable e) {
         jarFile = null;
      }

      return jarFile;
   }

   /**
    * For example, com.rsa.crypto.jcm.ModuleLoader becomes /com/rsa/crypto/jcm/ModuleLoader.class;
    * the leading slash makes Class.getResource treat it as absolute.
    */
   private static String toClassResourcePath(String className) {
      className = className.replaceAll("\\.", "/");
      return "/" + className + ".class";
   }

   private static void closeQuietly(JarFile f) {
      if (f != null) {
         try {
            f.close();
         } catch (IOException e) {
         }
      }

   }

   public static boolean isFips140Module() {
      return ModuleLoader.isFIPS140Module();
   }

   static {
      moduleClass = ModuleLoader.class;
   }
}
