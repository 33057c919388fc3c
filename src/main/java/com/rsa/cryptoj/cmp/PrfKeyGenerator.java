/*
 * Produces TLS PRF output as a secret key, as a KeyGeneratorSpi that must be initialized with a
 * PRF parameter spec. extractParams accepts the platform spec class or this package's lh. Inside a
 * privileged action it reads secret, label, seed, output length and optional PRF hash values by
 * reflection and stores them as an lh. engineGenerateKey encodes the label as UTF8 and hands
 * secret, label and seed to PrfCalculator.computePrf with the version fixed at 769 and no hash
 * name. The fields are protected, so subclasses share the params, initialized flag, provider
 * context and hash list.
 */
package com.rsa.cryptoj.cmp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PrfKeyGenerator extends KeyGeneratorSpi {
  /**
   * Replaced only by setParams after a successful extraction.
   */
  protected lh params;

  /**
   * Set true by engineInit; a ResetParameterSpec or a failed extraction leaves it as before.
   */
  protected boolean initialized;

  protected final FipsContext provider;

  protected final List<DeviceType> hashes;

  /**
   * Charset name for String.getBytes; if the name were unsupported, the resulting
   * UnsupportedEncodingException would be turned into a ProviderException.
   */
  protected static final String ENCODING = "UTF8";

  protected static final String ALGORITHM = "TlsPrf";

  protected static final String PRF_ERROR = "Could not generate PRF.";

  protected static final String FORMAT_ERROR = "Key encoding format must be RAW.";

  protected static final String INIT_ERROR = "TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.";

  public PrfKeyGenerator(final FipsContext provider, final List<DeviceType> hashes) {
    this.provider = provider;
    this.hashes = hashes;
  }

  /**
   * Without a spec there is no label, seed or length, so both random-only and keysize-only forms
   * are rejected.
   */
  protected void engineInit(final SecureRandom random) {
    throw new InvalidParameterException(INIT_ERROR);
  }

  protected void engineInit(final int keysize, final SecureRandom random) {
    throw new InvalidParameterException(INIT_ERROR);
  }

  protected void engineInit(final AlgorithmParameterSpec spec, final SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // A reset spec is a no-op: earlier params and the initialized flag are kept.
    if (spec instanceof ResetParameterSpec) {
      return;
    }
    extractParams(spec);
    this.initialized = true;
  }

  protected SecretKey engineGenerateKey() {
    if (!this.initialized) {
      throw new IllegalStateException(INIT_ERROR);
    }
    try {
      final SecretKey prfKey = this.params.getSecret();
      // A null secret is allowed and passed on as null, since both extractParams and lh accept a
      // missing secret.
      final byte[] prfSecret = (prfKey != null) ? prfKey.getEncoded() : null;
      final byte[] prfLabel = this.params.getLabel().getBytes(ENCODING);
      // The spec's output length is in bytes and is multiplied by 8 here, e.g. 12 bytes requests
      // 96. Version 769 and a null hash name are fixed, so the spec's PRF hash fields do not reach
      // this call.
      final byte[] outputPrf = PrfCalculator.computePrf(8 * this.params.getOutputLength(), prfSecret, prfLabel, this.params.getSeed(), 769, null, this.provider, hashes);
      return new SecretKeySpec(outputPrf, ALGORITHM);
    } catch (final UnsupportedEncodingException uee) {
      throw new ProviderException(PRF_ERROR);
    }
  }

  /**
   * Picks the spec class by ByteArrayUtil.isIbm and falls back to lh if that class is not found; a
   * spec that is not an instance of the chosen class fails with INIT_ERROR.
   */
  private void extractParams(final AlgorithmParameterSpec inSpec) throws InvalidAlgorithmParameterException {
    Class paramsClass;
    try {
      if (ByteArrayUtil.isIbm()) {
        paramsClass = ByteArrayUtil.loadPlatformClass("ibm.security.internal.spec.TlsPrfParameterSpec");
      } else {
        paramsClass = ByteArrayUtil.loadPlatformClass("sun.security.internal.spec.TlsPrfParameterSpec");
      }
    } catch (final ClassNotFoundException ex) {
      try {
        paramsClass = Class.forName("com.rsa.cryptoj.cmp.lh");
      } catch (final ClassNotFoundException ex1) {
        throw new InvalidAlgorithmParameterException(INIT_ERROR);
      }
    }
    final Class specClass = paramsClass;
    if (!paramsClass.isInstance(inSpec)) {
      throw new InvalidAlgorithmParameterException(INIT_ERROR);
    }

    // Runs privileged so reflection uses this code's permissions. Errors are returned rather than
    // thrown, since run cannot throw checked exceptions, and are rethrown afterwards.
    final Object error = AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @SuppressWarnings("synthetic-access")
      public Object run() {
        try {
          // Getters are matched by name against methods declared on the spec class itself, and the
          // first match wins. A missing required getter stays null and fails at invoke with
          // NullPointerException, which is reported as INIT_ERROR.
          Method[] meths = specClass.getDeclaredMethods();
          Method mthd = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getSecret")) {
              mthd = meths[i];
              break;
            }
          SecretKey secret = (SecretKey) mthd.invoke(inSpec, null);
          // Unlike the master-secret generator, a null secret passes here; only a non-null secret
          // must be in RAW format.
          if ((secret != null) && (!"RAW".equals(secret.getFormat()))) {
            return new InvalidAlgorithmParameterException(FORMAT_ERROR);
          }

          Method mthd_label = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getLabel")) {
              mthd_label = meths[i];
              break;
            }
          String label = (String) mthd_label.invoke(inSpec, null);
          Method mthd_seed = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getSeed")) {
              mthd_seed = meths[i];
              break;
            }
          byte[] seed = (byte[]) mthd_seed.invoke(inSpec, null);
          Method mthd_outputLength = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getOutputLength")) {
              mthd_outputLength = meths[i];
              break;
            }
          int outputLength = ((Integer) mthd_outputLength.invoke(inSpec, null)).intValue();

          // Optional PRF hash values default to null, 0 and 0; length and block size are read only
          // if getPRFHashAlg exists.
          String prfHashAlg = null;
          int prfHashLength = 0;
          int prfBlockSize = 0;

          Method mthd_prfHashAlg = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getPRFHashAlg")) {
              mthd_prfHashAlg = meths[i];
              break;
            }

          if (mthd_prfHashAlg != null) {
            prfHashAlg = (String) mthd_prfHashAlg.invoke(inSpec, null);

            Method mthd_prfHashLength = null;
            for (int i = 0; i < meths.length; i ++)
              if (meths[i].getName().equals("getPRFHashLength")) {
                mthd_prfHashLength = meths[i];
                break;
              }
            if (mthd_prfHashLength != null) {
              prfHashLength = ((Integer) mthd_prfHashLength.invoke(inSpec, null)).intValue();
            }

            Method mthd_prfBlockSize = null;
            for (int i = 0; i < meths.length; i ++)
              if (meths[i].getName().equals("getPRFBlockSize")) {
                mthd_prfBlockSize = meths[i];
                break;
              }
            if (mthd_prfBlockSize != null) {
              prfBlockSize = ((Integer) mthd_prfBlockSize.invoke(inSpec, null)).intValue();
            }
          }

          // lh rejects a null label or seed with NullPointerException, which is caught below as
          // INIT_ERROR. A non-positive outputLength throws IllegalArgumentException, which is not
          // caught and leaves engineInit as is.
          setParams(new lh(secret, label, seed, outputLength, prfHashAlg, prfHashLength, prfBlockSize));
        } catch (final IllegalAccessException ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        } catch (final InvocationTargetException ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        } catch (final NullPointerException ex) {
          return new InvalidAlgorithmParameterException(INIT_ERROR);
        }
        return null;
      }
    });
    if (error != null) {
      throw (InvalidAlgorithmParameterException) error;
    }
  }

  void setParams(final lh params) {
    this.params = params;
  }
}
