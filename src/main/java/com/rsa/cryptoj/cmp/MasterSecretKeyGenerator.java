/*
 * Derives a 48-byte TLS master secret from a premaster secret and the client and server randoms,
 * as a javax.crypto KeyGeneratorSpi. It must be initialized first, and only through an
 * AlgorithmParameterSpec. extractParams checks the spec against a platform spec class, reads its
 * values by reflection into an lf, and engineInit packs the major and minor versions into one int.
 * engineGenerateKey picks a branch by that int: from 769 upward it delegates to
 * PrfCalculator.computePrf, and below that it runs an MD5 and SHA1 construction built from
 * PrfCalculator.ssl3Pads. The provider context and hash list are passed to every digest or PRF
 * call.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.MessageDigest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MasterSecretKeyGenerator extends KeyGeneratorSpi {
  private static final String INIT_ERROR = "TlsMasterSecretGenerator must be initialized using a "
      + "TlsMasterSecretParameterSpec.";

  private static final String RAW_FORMAT_ERROR = "Key format must be RAW.";

  private static final int SECRET_LENGTH = 48; // in bytes

  /**
   * Set only through setParams at the end of a successful extraction; engineGenerateKey reads it
   * only after checking initialized, so it is non-null there.
   */
  private lf params;

  /**
   * Becomes true only after a non-reset spec has been fully extracted; a failed engineInit leaves
   * it and params as they were.
   */
  private boolean initialized;

  /**
   * Major version in the high byte and minor in the low byte, e.g. 3 and 1 give 3 << 8 | 1 = 769.
   */
  private int version;

  private final FipsContext provider;

  private final List<DeviceType> hashes;

  public MasterSecretKeyGenerator(final FipsContext provider, 
                                  final List<DeviceType> hashes) {
    this.provider = provider;
    this.hashes = hashes;
  }

  /**
   * Random-only and keysize-only initialization are both rejected, because the length is fixed at
   * 48 and every input has to come from a spec.
   */
  protected void engineInit(final SecureRandom random) {
    throw new InvalidParameterException(INIT_ERROR);
  }

  protected void engineInit(final int keysize, final SecureRandom random) {
    throw new InvalidParameterException(INIT_ERROR);
  }

  protected void engineInit(final AlgorithmParameterSpec spec, final SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // A ResetParameterSpec returns at once, so params, version and initialized keep whatever an
    // earlier init set.
    if (spec instanceof ResetParameterSpec) {
      return;
    }
    extractParams(spec);
    // lf.checkVersion limits both versions to 0..255, so the shifted major bits never overlap the
    // minor byte.
    this.version = ((this.params.getMajorVersion() << 8) | this.params.getMinorVersion());
    this.initialized = true;
  }

  protected SecretKey engineGenerateKey() {
    if (!this.initialized) {
      throw new IllegalStateException(INIT_ERROR);
    }
    // Only a RAW-format premaster passes extractParams, so these are the raw key bytes.
    final byte[] premaster = this.params.getPremasterSecret().getEncoded();
    final byte[] clientRandom = this.params.getClientRandom();
    final byte[] serverRandom = this.params.getServerRandom();
    byte[] outputMasterSecret = null;
    // E.g. 3.0 gives 768 and takes the MD5/SHA1 branch, while 3.1 gives 769 and 3.3 gives 771;
    // both of those use the PRF with the spec's PRF hash name, which is null if the spec had no
    // getPRFHashAlg.
    if (this.version >= 769) {
      // combineRandoms builds the PRF seed from both randoms, with the client random passed first.
      final byte[] prfSeed = PrfCalculator.combineRandoms(clientRandom, serverRandom);
      // The requested length is the 48-byte secret length multiplied by 8, i.e. 384.
      outputMasterSecret = PrfCalculator.computePrf(8 * SECRET_LENGTH, premaster, PrfCalculator.MASTER_SECRET_LABEL, prfSeed, this.version, this.params.getPRFHashAlg(), this.provider, hashes);
    } else {
      // This buffer receives the output master secret: three 16-byte MD5 results fill its 48
      // bytes.
      final byte[] premasterSecret = new byte[SECRET_LENGTH];
      final MessageDigest md5 = CipherFactory.createDigest("MD5", this.provider, hashes);
      final MessageDigest sha1 = CipherFactory.createDigest("SHA1", this.provider, hashes);
      // Holds each 20-byte SHA1 result before it is fed into MD5.
      final byte[] tmp = new byte[20];
      // Round i hashes pad i, premaster, client random and server random with SHA1, then writes
      // MD5 of premaster plus that result at offset i << 4. Rounds 0, 1 and 2 therefore fill bytes
      // 0-15, 16-31 and 32-47.
      for (int i = 0; i < 3; ++i) {
        sha1.update(PrfCalculator.ssl3Pads[i], 0, PrfCalculator.ssl3Pads[i].length);
        sha1.update(premaster, 0, premaster.length);
        sha1.update(clientRandom, 0, clientRandom.length);
        sha1.update(serverRandom, 0, serverRandom.length);
        sha1.digest(tmp, 0);
        md5.update(premaster, 0, premaster.length);
        md5.update(tmp, 0, tmp.length);
        md5.digest(premasterSecret, i << 4);
      }
      outputMasterSecret = premasterSecret;
    }
    return new SecretKeySpec(outputMasterSecret, "TlsMasterSecret");
  }

  /**
   * Loads the platform spec class chosen by ByteArrayUtil.isIbm and falls back to this package's
   * lf when that class cannot be found, so an lf is then accepted directly; any spec that is not
   * an instance of the chosen class fails with INIT_ERROR.
   */
  private void extractParams(final AlgorithmParameterSpec inSpec) throws InvalidAlgorithmParameterException {
    Class paramsClass;
    try {
      if (ByteArrayUtil.isIbm()) {
        paramsClass = ByteArrayUtil.loadPlatformClass("ibm.security.internal.spec.TlsMasterSecretParameterSpec");
      } else {
        paramsClass = ByteArrayUtil.loadPlatformClass("sun.security.internal.spec.TlsMasterSecretParameterSpec");
      }
    } catch (final ClassNotFoundException ex) {
      try {
        paramsClass = Class.forName("com.rsa.cryptoj.cmp.lf");
      } catch (final ClassNotFoundException ex1) {
        throw new InvalidAlgorithmParameterException(INIT_ERROR);
      }
    }
    final Class specClass = paramsClass;
    if (!paramsClass.isInstance(inSpec)) {
      throw new InvalidAlgorithmParameterException(INIT_ERROR);
    }

    // Reflection runs inside doPrivileged so it uses this code's own permissions. Because run
    // cannot throw checked exceptions, failures are returned as an exception object and rethrown
    // after the call.
    final Object error = AccessController.doPrivileged(new PrivilegedAction<Object>() {
      @SuppressWarnings("synthetic-access")
      public Object run() {
        try {
          // Getters are matched by name against methods declared on the spec class itself, and the
          // first match is used. When a required one is absent its variable stays null, invoke
          // throws NullPointerException, and the catch below reports INIT_ERROR.
          Method[] meths = specClass.getDeclaredMethods();
          Method mthd = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getPremasterSecret")) {
              mthd = meths[i];
              break;
            }
          SecretKey premasterSecret = (SecretKey) mthd.invoke(inSpec, null);

          /*
           * Only a raw-encoded premaster secret is accepted.
           */
          if ((premasterSecret == null) || (!"RAW".equals(premasterSecret.getFormat()))) {
            // A null premaster gets this format error as well, not INIT_ERROR.
            return new InvalidAlgorithmParameterException(RAW_FORMAT_ERROR);
          }

          /*
           * Remaining objects are simply extracted.
           */
          Method mthd_clientRandom = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getClientRandom")) {
              mthd_clientRandom = meths[i];
              break;
            }
          byte[] clientRandom = (byte[]) mthd_clientRandom.invoke(inSpec, null);
          Method mthd_serverRandom = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getServerRandom")) {
              mthd_serverRandom = meths[i];
              break;
            }
          byte[] serverRandom = (byte[]) mthd_serverRandom.invoke(inSpec, null);
          Method mthd_majorVersion = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getMajorVersion")) {
              mthd_majorVersion = meths[i];
              break;
            }
          int majorVersion = ((Integer) mthd_majorVersion.invoke(inSpec, null)).intValue();
          Method mthd_minorVersion = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getMinorVersion")) {
              mthd_minorVersion = meths[i];
              break;
            }
          int minorVersion = ((Integer) mthd_minorVersion.invoke(inSpec, null)).intValue();

          // The PRF hash values default to null, 0 and 0; length and block size are looked up only
          // when getPRFHashAlg exists.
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

          // Stays null when the spec class declares no getCipherName.
          String cipherName = null;

          Method mthd_cipherName = null;
          for (int i = 0; i < meths.length; i ++)
            if (meths[i].getName().equals("getCipherName")) {
              mthd_cipherName = meths[i];
              break;
            }

          if (mthd_cipherName != null) {
            cipherName = (String) mthd_cipherName.invoke(inSpec, null);
          }

          // Constructing lf copies both randoms and rechecks the versions. An out-of-range version
          // throws IllegalArgumentException, which none of the catches handle, so it propagates
          // out of engineInit unchanged.
          setParams(new lf(premasterSecret, majorVersion, minorVersion, clientRandom, serverRandom, prfHashAlg, prfHashLength, prfBlockSize, cipherName));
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

  void setParams(final lf params) {
    this.params = params;
  }
}
