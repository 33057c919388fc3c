/*
 * Produces a 48-byte RSA premaster secret whose first two bytes carry the requested protocol
 * version, as a KeyGeneratorSpi. engineInit reads the major and minor version and an optional
 * encoded secret from a spec by reflection into an lj. It also keeps the caller's SecureRandom,
 * wrapped for this provider. engineGenerateKey either reuses the encoded secret or, after seeding
 * the random through EntropyUtil, fills 48 fresh bytes from it; it then stamps the version bytes.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.SecureRandom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RsaPremasterKeyGenerator extends KeyGeneratorSpi {
  private static final String INIT_ERROR = "TlsRsaPremasterSecretGenerator must be initialized "
      + "using a TlsRsaPremasterSecretParameterSpec.";

  private static final String ALGORITHM = "TlsRsaPremasterSecret";

  private static final int SECRET_LENGTH = 48;

  private lj params;

  private boolean initialized;

  /**
   * The caller's random as wrapped by JavaSecureRandomAdapter; it is set in the same engineInit
   * call that sets params.
   */
  private SecureRandom random;

  private final FipsContext provider;

  private final List<DeviceType> hashes;

  public RsaPremasterKeyGenerator(final FipsContext provider, final List<DeviceType> hashes) {
    this.provider = provider;
    this.hashes = hashes;
  }

  /**
   * Only spec-based initialization is accepted, because the version bytes must come from the spec.
   */
  protected void engineInit(final java.security.SecureRandom random) {
    throw new InvalidParameterException(INIT_ERROR);
  }

  protected void engineInit(final int keysize, final java.security.SecureRandom random) {
    throw new InvalidParameterException(INIT_ERROR);
  }

  protected void engineInit(final AlgorithmParameterSpec spec, final java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // Returning here also skips replacing random, so a reset keeps both the params and the random
    // from the last init.
    if (spec instanceof ResetParameterSpec) {
      return;
    }
    extractParams(spec);
    this.random = JavaSecureRandomAdapter.wrap(random, this.provider);
    this.initialized = true;
  }

  protected SecretKey engineGenerateKey() {
    if (!this.initialized) {
      throw new IllegalStateException(INIT_ERROR);
    }
    // getEncodedSecret returns a copy, so the version bytes written below never change the stored
    // params.
    byte[] premaster = this.params.getEncodedSecret();
    if (premaster == null) {
      // Without a supplied secret, 48 bytes are drawn, and EntropyUtil.seed runs before each draw.
      premaster = new byte[SECRET_LENGTH];
      EntropyUtil.seed(this.random);
      this.random.nextBytes(premaster);
    }
    // Overwrites bytes 0 and 1 for both supplied and random secrets. lj limits the versions to
    // 0..255, so the casts keep the value; e.g. 3 and 3 give bytes 0x03 and 0x03.
    premaster[0] = (byte) this.params.getMajorVersion();
    premaster[1] = (byte) this.params.getMinorVersion();
    return new SecretKeySpec(premaster, ALGORITHM);
  }

  /**
   * Chooses the spec class by ByteArrayUtil.isIbm and falls back to lj when it cannot be found;
   * other spec types fail with INIT_ERROR.
   */
  private void extractParams(final AlgorithmParameterSpec inSpec) throws InvalidAlgorithmParameterException {
    Class paramsClass;
    try {
      if (ByteArrayUtil.isIbm()) {
        paramsClass = ByteArrayUtil.loadPlatformClass("ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec");
      } else {
        paramsClass = ByteArrayUtil.loadPlatformClass("sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec");
      }
    } catch (final ClassNotFoundException ex) {
      try {
        paramsClass = Class.forName("com.rsa.cryptoj.cmp.lj");
      } catch (final ClassNotFoundException ex1) {
        throw new InvalidAlgorithmParameterException(INIT_ERROR);
      }
    }
    final Class specClass = paramsClass;
    if (!paramsClass.isInstance(inSpec)) {
      throw new InvalidAlgorithmParameterException(INIT_ERROR);
    }
    // Runs privileged so reflection uses this code's permissions. Errors come back as a value,
    // because run cannot throw checked exceptions.
    final Object error = AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @SuppressWarnings("synthetic-access")
      public Object run() {
        try {
          Method[] meths = specClass.getDeclaredMethods();
          Method mthd = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getMajorVersion")) {
              mthd = meths[i];
              break;
            }
          // A missing version getter raises FipsStateException, which the last catch turns into
          // INIT_ERROR like the other failures.
          if (mthd == null)
            throw new FipsStateException("No TlsRsaPremasterSecretParameterSpec.getMajorVersion method.");
          int majorVersion = ((Integer) mthd.invoke(inSpec, null)).intValue();
          
          mthd = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getMinorVersion")) {
              mthd = meths[i];
              break;
            }
          if (mthd == null)
            throw new FipsStateException("No TlsRsaPremasterSecretParameterSpec.getMinorVer method.");
          int minorVersion = ((Integer) mthd.invoke(inSpec, null)).intValue();

          // getEncodedSecret is optional; when it is absent or returns null, engineGenerateKey
          // draws a random secret.
          mthd = null;
          for (int i = 0; i < meths.length; i ++) {
            if (meths[i].getName().equals("getEncodedSecret")) {
              mthd = meths[i];
              break;
            }
          }
          byte[] encodedSecret = null;
          if (mthd != null) {
            encodedSecret = (byte[]) mthd.invoke(inSpec, null);
          }
          // lj rejects an encoded secret that is not exactly 48 bytes, and versions outside
          // 0..255, with IllegalArgumentException. The general handler below reports these as
          // INIT_ERROR.
          setParams(new lj(majorVersion, minorVersion, encodedSecret));
        } catch (final IllegalAccessException ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        } catch (final InvocationTargetException ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        } catch (final NullPointerException ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        } catch (final Exception ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        }
        return null;
      }
    });
    if (error != null) {
      throw (InvalidAlgorithmParameterException) error;
    }
  }

  void setParams(final lj params) {
    this.params = params;
  }
}
