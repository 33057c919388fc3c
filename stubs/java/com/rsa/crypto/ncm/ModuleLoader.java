// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: the entry point CryptoContext loads by name, handing out the module's configuration.
package com.rsa.crypto.ncm;

import com.rsa.crypto.ModuleConfig;

/** Entry point of the native module. */
public final class ModuleLoader {
  private static final c CONFIG = new c();

  private ModuleLoader() {
  }

  public static ModuleConfig load() {
    return CONFIG;
  }
}
