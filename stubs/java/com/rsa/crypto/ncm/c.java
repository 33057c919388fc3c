// Stand-in for the native PKCS#11 module "ncm" (its JNI library and token), which cannot be had
// here: the module configuration, computing with the Java module (jcm) and opening stand-in
// tokens (see Token).
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;

import java.io.File;

/** Configuration of the native module; a(..) opens a session on a token. */
public class c implements ModuleConfig {
  private final ModuleConfig jcm = com.rsa.crypto.jcm.ModuleLoader.load();

  /** The device without a token. */
  @Override
  public CryptoModule newCryptoModule(FIPS140Context context) {
    return new NativeCryptoModule(jcm.newCryptoModule(context), "Native", null);
  }

  /** Logs in to the token labelled label of the PKCS#11 library; a wrong pass phrase is refused. */
  public CryptoModule a(int mode, String library, String label, char[] passPhrase) {
    Token token = Token.login(library, label, passPhrase);
    return new NativeCryptoModule(jcm.newCryptoModule(jcm.getFIPS140Context(mode, 11)), "PKCS11", token);
  }

  @Override
  public FIPS140Context getFIPS140Context(int mode, int role) {
    return jcm.getFIPS140Context(mode, role);
  }

  @Override
  public FIPS140Context getFIPS140Context(int mode, int role, byte[] icvData, File binaryPath) {
    return jcm.getFIPS140Context(mode, role, icvData, binaryPath);
  }

  @Override
  public double getVersionDouble() {
    return jcm.getVersionDouble();
  }

  @Override
  public boolean isFIPS140Compliant() {
    return jcm.isFIPS140Compliant();
  }

  @Override
  public void setEntropySource(EntropySource source) {
    jcm.setEntropySource(source);
  }
}
