/*
 * Builds and drives a symmetric cipher object over a pluggable crypto module. The static factories
 * resolve either a transformation name or a BER-encoded algorithm identifier to a CipherSpec,
 * trying each device type in order, and return a LegacySymmetricCipher or a PaddedSymmetricCipher
 * around a SymmCipher engine; for GCM that engine is first wrapped in AuthenticatedSymmCipher.
 * Each instance moves through the numeric `state` field: update and final calls go from a ready
 * state to a processing state and then to a finished state, and the reInit methods bring it back
 * to ready. The IV lives in `iv`, and getAlgParams merges it into the spec's default parameters on
 * every engine init. An IV set mid-operation is parked in `savedIv` until the next reInit. Key
 * wrapping and unwrapping run one full update-plus-final pass over a key encoding and wipe the
 * intermediate plaintext buffers.
 */
package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.cryptoj.cmp.AlgParamsHelper;
import com.rsa.cryptoj.cmp.AsymmetricKeyFactory;
import com.rsa.cryptoj.cmp.AuthenticatedSymmCipher;
import com.rsa.cryptoj.cmp.BerHelper;
import com.rsa.cryptoj.cmp.CipherSpec;
import com.rsa.cryptoj.cmp.Cloner;
import com.rsa.cryptoj.cmp.ByteArrayUtil;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.InputValidator;
import com.rsa.cryptoj.cmp.KeyDecoder;
import com.rsa.cryptoj.cmp.LegacySymmetricCipher;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.PaddedSymmetricCipher;
import com.rsa.cryptoj.cmp.SecretKeyCodec;
import com.rsa.cryptoj.cmp.JsafeSecretKeyFactory;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;
import com.rsa.jsafe.provider.SensitiveData;

import java.util.Arrays;

/** @deprecated */
@Deprecated
public abstract class JSAFE_SymmetricCipher extends JSAFE_Object {
   protected static final String unwrapNotInitMsg = "Cannot unwrap key, object needs new initialization.";
   protected static final String wrapNotInitMsg = "Cannot wrap key, object needs new initialization.";
   private static final String wrapBerErrorMsg = "Cannot wrap the given key into a BER.";
   private static final String wrapNullKeyMsg = "The key to wrap is null.";
   protected static final String reinitErrorMsg = "Cannot re-initialize this object.";
   protected static final String notInitializedMsg = "Object not initialized.";
   private static final String ivMissingMsg = "IV missing.";
   private static final String notInitEncryptMsg = "Object not initialized for encryption.";
   private static final String notInitDecryptMsg = "Object not initialized for decryption.";
   protected static final String privateKeyBerSuffix = "PrivateKeyBER";
   static final String publicKeyBerSuffix = "PublicKeyBER";
   private static final String XTS_MODE = "XTS";
   private static final String CCM_MODE = "CCM";
   private static final String GCM_MODE = "GCM";
   private static final String ECB_MODE = "ECB";
   private static final String CTR_MODE = "CTR";
   private static final String BPS_MODE = "BPS";
   // Current stage of the encrypt/decrypt life cycle, one of the STATE_* values.
   protected int state;
   /**
    * No update, final, reInit, wrap or unwrap method in this class accepts STATE_CREATED, so each
    * of them throws until the object reaches one of the later states.
    */
   protected static final int STATE_CREATED = 1;
   /**
    * READY means the engine is set for that direction and no data has been processed yet. The two
    * REINIT states mean a switch of direction was requested while no data was pending. The engine
    * is then re-initialized lazily by the next update call of that direction.
    */
   protected static final int STATE_ENCRYPT_READY = 2;
   protected static final int STATE_ENCRYPT_REINIT = 3;
   /**
    * The -ING states mean at least one update has run. The -ED states are entered as soon as the
    * matching final is called.
    */
   protected static final int STATE_ENCRYPTING = 4;
   protected static final int STATE_ENCRYPTED = 5;
   protected static final int STATE_DECRYPT_READY = 6;
   protected static final int STATE_DECRYPT_REINIT = 7;
   protected static final int STATE_DECRYPTING = 8;
   protected static final int STATE_DECRYPTED = 9;
   /**
    * The mode arguments of SymmCipher.init, processUpdate and processFinal.
    */
   private static final int ENCRYPT_MODE = 1;
   private static final int DECRYPT_MODE = 2;
   /**
    * The module on which the engine and any keys built by this object are created. getDevice
    * reports its device type.
    */
   protected CryptoModule cryptoModule;
   /**
    * The parsed algorithm description. It answers the questions about feedback mode, padding, IV
    * use and valid IV lengths, and supplies the default parameters.
    */
   protected CipherSpec cipherSpec;
   /**
    * The engine that all data passes through. update, doFinal, init and reInit are delegated to
    * it.
    */
   protected SymmCipher symmCipher;
   /**
    * The key that the lazy init and the direction-switching reInit paths pass back to the engine.
    * In this class it is only read and cloned.
    */
   protected SecretKey secretKey;
   /**
    * Holds an IV supplied while an operation was in progress. The next encryptReInit or
    * decryptReInit copies it into `iv` and clears it.
    */
   protected byte[] savedIv;
   /**
    * The current IV bytes. For GCM this is a 21-byte parameter block rather than a bare nonce.
    */
   protected byte[] iv;
   /**
    * The adapter around the caller's random source from the last encryptInit or decryptInit. It is
    * reused by every later engine init.
    */
   protected SecureRandom secureRandom;

   /**
    * Pushes the spec's default "iv" through setIV so that the normal length check applies. `state`
    * is still 0 at that point, so setIV takes its immediate path and, with no key set yet, only
    * stores a copy. An invalid default IV is reported as an unimplemented algorithm.
    */
   protected JSAFE_SymmetricCipher(CryptoModule cryptoModuleArg, SymmCipher symmCipherArg, CipherSpec cipherSpecArg) throws JSAFE_UnimplementedException {
      this.cryptoModule = cryptoModuleArg;
      this.symmCipher = symmCipherArg;
      this.cipherSpec = cipherSpecArg;
      byte[] ivParam = (byte[])cipherSpecArg.getDefaultParams().get("iv");
      if (ivParam != null) {
         try {
            this.setIV(ivParam, 0, ivParam.length);
         } catch (JSAFE_IVException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
         }
      }

      this.state = STATE_CREATED;
   }

   /** @deprecated */
   @Deprecated
   public static JSAFE_SymmetricCipher getInstance(byte[] ber, int berOffset, String cryptoDeviceArg) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException {
      // Uses whatever FIPS context is currently global.
      return createFromBer(ber, berOffset, cryptoDeviceArg, GlobalFipsContext.getCurrent());
   }

   /** @deprecated */
   @Deprecated
   public static JSAFE_SymmetricCipher getInstance(byte[] ber, int berOffset, String cryptoDeviceArg, FIPS140Context fipsContext) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_IVException {
      // The supplied context is dereferenced, so it must not be null.
      return createFromBer(ber, berOffset, cryptoDeviceArg, fipsContext.getFipsContext());
   }

   /**
    * Parses the algorithm identifier starting at the given offset. For example, a 40-byte array
    * with offset 10 is copied to a 30-byte array holding bytes 10 to 39, so the spec parser always
    * starts at index 0. An offset of zero or less uses the array as it is.
    */
   private static JSAFE_SymmetricCipher createFromBer(byte[] encoded, int berOffset, String cryptoDevice, FipsContext fipsContext) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      byte[] encoded2 = encoded;
      if (berOffset > 0) {
         checkOffset(encoded, berOffset);
         encoded2 = ByteArrayUtil.copyRange(encoded, berOffset, encoded.length - berOffset);
      }

      // A null transformation tells createCipher to take the BER path, which skips name
      // validation. In that case any error message shows "null" as the algorithm.
      return createCipher((String)null, encoded2, cryptoDevice, fipsContext);
   }

   /** @deprecated */
   @Deprecated
   public static int getNextBEROffset(byte[] ber, int offset) throws JSAFE_UnimplementedException {
      // Gives the offset just past the BER element that starts at `offset`, so callers can step
      // over a sequence of encoded algorithm identifiers.
      return CipherSpec.nextBerOffset(ber, offset);
   }

   /** @deprecated */
   @Deprecated
   public static JSAFE_SymmetricCipher getInstance(String algorithm, String cryptoDeviceArg) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      // Passing a null encoding selects the name-based path, which is validated before any module
      // is tried.
      return createCipher(algorithm, (byte[])null, cryptoDeviceArg, GlobalFipsContext.getCurrent());
   }

   /** @deprecated */
   @Deprecated
   public static JSAFE_SymmetricCipher getInstance(String algorithm, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      // Session-based creation is bound to the session's single module, with no fallback to other
      // devices.
      return createFromSession(algorithm, session);
   }

   /** @deprecated */
   @Deprecated
   public static JSAFE_SymmetricCipher getInstance(String algorithm, String cryptoDeviceArg, FIPS140Context fipsContext) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      return createCipher(algorithm, (byte[])null, cryptoDeviceArg, fipsContext.getFipsContext());
   }

   /**
    * Tries the device types for the named device in order. The first module that is available and
    * can build both the spec and an engine wins. Failures that throw ModuleUnavailableException or
    * CryptoException move the search on to the next type. If every type fails, the method ends
    * with the exception below.
    */
   private static JSAFE_SymmetricCipher createCipher(String transformation, byte[] encoded, String cryptoDevice, FipsContext fipsContext) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      // Only name-based requests are validated up front. A BER request relies on
      // CipherSpec.fromBer to reject bad input on each module.
      if (null == encoded) {
         validateRequest(transformation, cryptoDevice);
      }

      DeviceType[] deviceTypes = getDeviceTypes(cryptoDevice);
      int count = deviceTypes.length;

      for(int index = 0; index < count; ++index) {
         DeviceType deviceType = deviceTypes[index];
         // A NONE entry ends the search at once with an exception, even if some earlier types
         // merely failed.
         if (deviceType.equals(DeviceType.NONE)) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
         }

         try {
            CryptoModule module = ModuleRegistry.getModuleFor(fipsContext, deviceType);
            CipherSpec spec;
            if (null != encoded) {
               // The spec is parsed again for each module because it is bound to the module it was
               // built on.
               spec = CipherSpec.fromBer(module, encoded, 0);
            } else {
               spec = CipherSpec.fromTransformation(module, transformation);
            }

            SymmCipher symmCipher = module.newSymmetricCipher(spec.getAlgorithmName());
            // Legacy specs return before the GCM check, so their engine is never wrapped.
            if (spec.isLegacy()) {
               return new LegacySymmetricCipher(module, symmCipher, spec);
            }

            // This comparison is case-sensitive, so only the exact mode name "GCM" gets the
            // authenticated wrapper here.
            if ("GCM".equals(spec.getFeedbackMode())) {
               symmCipher = new AuthenticatedSymmCipher(symmCipher);
            }

            return new PaddedSymmetricCipher(module, symmCipher, spec);
         } catch (ModuleUnavailableException e) {
            // try the next device
         } catch (CryptoException e) {
            // try the next device
         }
      }

      throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
   }

   /**
    * Rejects a null algorithm or a null session before touching a module. Legacy specs are refused
    * outright, and GCM specs get no authenticated wrapper on this path. Missing-algorithm and
    * unavailable-module failures are both reported as unimplemented.
    */
   private static JSAFE_SymmetricCipher createFromSession(String algorithm, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
      if (algorithm == null) {
         throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
      } else {
         try {
            if (session == null) {
               throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
            } else {
               CryptoModule module = session.getCryptoModule();
               CipherSpec spec = CipherSpec.fromTransformation(module, algorithm);
               if (spec.isLegacy()) {
                  throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
               } else {
                  SymmCipher symmCipher = module.newSymmetricCipher(spec.getAlgorithmName());
                  return new PaddedSymmetricCipher(module, symmCipher, spec);
               }
            }
         } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
         } catch (ModuleUnavailableException e) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public abstract byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException;

   /** @deprecated */
   @Deprecated
   public String getDevice() {
      return this.cryptoModule.getDeviceType();
   }

   /** @deprecated */
   @Deprecated
   public String[] getDeviceList() {
      // The array length is the spec's device count, but every entry is this object's single
      // current device.
      String[] deviceList = new String[this.cipherSpec.getDeviceCount()];
      Arrays.fill(deviceList, this.getDevice());
      return deviceList;
   }

   /** @deprecated */
   @Deprecated
   public String getEncryptionAlgorithm() {
      return this.cipherSpec.getEncryptionAlgorithm();
   }

   /** @deprecated */
   @Deprecated
   public String getFeedbackMode() {
      return this.cipherSpec.getFeedbackMode();
   }

   /** @deprecated */
   @Deprecated
   public String getPaddingScheme() {
      return this.cipherSpec.getPaddingScheme();
   }

   /** @deprecated */
   @Deprecated
   public String getDigestAlgorithm() {
      return this.cipherSpec.getDigestAlgorithm();
   }

   /** @deprecated */
   @Deprecated
   public String getPasswordStandard() {
      return this.cipherSpec.getPasswordStandard();
   }

   /** @deprecated */
   @Deprecated
   public int getBlockSize() {
      // Prefers the engine's feedback size in bytes when it is positive. A feedback size of 1
      // returns 1; a feedback size of 0 falls back to the block size, for example 16.
      int feedbackSize = this.symmCipher.getFeedbackSize();
      return feedbackSize > 0 ? feedbackSize : this.symmCipher.getBlockSize();
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_SecretKey getBlankKey() {
      try {
         // Any failure to build a key for the spec's key algorithm returns null rather than
         // throwing, so callers must check for null.
         return JsafeSecretKeyFactory.newSecretKey(this.cipherSpec.getKeyAlgorithm(), this.cryptoModule);
      } catch (Exception e) {
         return null;
      }
   }

   /** @deprecated */
   @Deprecated
   public int[] getAlgorithmParameters() {
      return this.cipherSpec.getAlgorithmParameters();
   }

   /** @deprecated */
   @Deprecated
   public void setAlgorithmParameters(int[] parameters) throws JSAFE_InvalidParameterException {
      this.cipherSpec.setAlgorithmParameters(parameters);
   }

   /** @deprecated */
   @Deprecated
   public int[] getFeedbackParameters() {
      int feedbackSize = this.symmCipher.getFeedbackSize();
      // Reports the feedback size in bits. A 1-byte feedback gives {8}; no feedback gives an empty
      // array.
      return feedbackSize > 0 ? new int[]{feedbackSize * 8} : new int[0];
   }

   /** @deprecated */
   @Deprecated
   public int[] getPaddingParameters() {
      // No padding parameters are exposed, whatever the padding scheme is.
      return new int[0];
   }

   /** @deprecated */
   @Deprecated
   public int[] getPBEParameters() {
      return this.cipherSpec.getPBEParameters();
   }

   /** @deprecated */
   @Deprecated
   public void setPBEParameters(int[] parameters) throws JSAFE_InvalidParameterException {
      this.cipherSpec.setPBEParameters(parameters);
   }

   /** @deprecated */
   @Deprecated
   public void generateIV(java.security.SecureRandom sr) throws JSAFE_IVException, JSAFE_InvalidUseException {
      // Does nothing when the spec uses no IV. GCM ignores the random source and draws its nonce
      // from the module instead. Every other mode needs a non-null random source, except CCM, XTS
      // and BPS, which refuse IV generation entirely.
      if (!this.cipherSpec.isIvNotUsed()) {
         if (this.cipherSpec.getFeedbackMode().equalsIgnoreCase("GCM")) {
            // An IV that is already 21 bytes is left alone, so calling this twice in GCM does not
            // replace the nonce.
            if (this.iv == null || this.iv.length != 21) {
               // 21-byte GCM parameter block: the 12-byte nonce from the module goes at offset 9
               byte[] ivBuffer = new byte[21];
               // With no IV yet, the block starts with the value 12, matching the count of nonce
               // bytes copied below. With a shorter existing IV, its leading bytes are kept as the
               // start of the block.
               if (this.iv == null) {
                  ivBuffer[0] = 12;
               } else {
                  System.arraycopy(this.iv, 0, ivBuffer, 0, this.iv.length);
               }

               // The module operation "gcmIV" supplies the nonce bytes. A fresh copy of the
               // completed block then becomes `iv`.
               System.arraycopy((byte[])this.cryptoModule.getModuleOperations().perform("gcmIV", (Object)null), 0, ivBuffer, 9, 12);
               this.iv = new byte[ivBuffer.length];
               System.arraycopy(ivBuffer, 0, this.iv, 0, ivBuffer.length);
            }

         } else if (sr == null) {
            throw new JSAFE_InvalidUseException("IV generation needs a random object.");
         } else if (!this.cipherSpec.getFeedbackMode().equalsIgnoreCase("CCM") && !this.cipherSpec.getFeedbackMode().equalsIgnoreCase("XTS") && !this.cipherSpec.getFeedbackMode().equalsIgnoreCase("BPS")) {
            // Derives the length from the feedback mode. For example, a block size of 16 in a mode
            // other than ECB or CTR gives 16 random bytes, which go through setIV for validation
            // and a possible engine re-init.
            int length = this.defaultIvLength(this.symmCipher.getBlockSize());
            if (length > 0) {
               byte[] ivBuffer = new byte[length];
               sr.nextBytes(ivBuffer);
               this.setIV(ivBuffer, 0, ivBuffer.length);
            } else {
               // ECB yields length 0 and ends up here.
               throw new JSAFE_IVException("IV generation is not supported in this feedback mode");
            }
         } else {
            throw new JSAFE_InvalidUseException("IV generation not supported for BPS, CCM or XTS modes");
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public void setIV(byte[] iv, int offset, int length) throws JSAFE_IVException {
      // When the spec uses no IV, the call is silently ignored.
      if (!this.cipherSpec.isIvNotUsed()) {
         try {
            // A null array or an offset/length outside the array is reported as an IV error.
            InputValidator.checkArgs(iv, offset, length);
         } catch (JSAFE_InputException e) {
            throw new JSAFE_IVException("Invalid Parameter");
         }

         // CCM, GCM, XTS and BPS store the bytes without a length check or engine re-init. They
         // take effect at the next init or reInit that builds parameters through getAlgParams.
         if (!this.cipherSpec.getFeedbackMode().equals("CCM") && !this.cipherSpec.getFeedbackMode().equals("GCM") && !this.cipherSpec.getFeedbackMode().equals("XTS") && !this.cipherSpec.getFeedbackMode().equals("BPS")) {
            this.checkIvLength(length);
            // Outside an active or finished operation, the IV takes effect at once. Any parked IV
            // is dropped, and if a key is already set, the cipher is re-initialized in mode 1, or in
            // mode 2 in states 6 and 7, with the new parameters. In states 4, 5, 8 and 9 the IV is
            // parked in savedIv until the
            // next re-init.
            if (this.state != STATE_ENCRYPTING && this.state != STATE_ENCRYPTED && this.state != STATE_DECRYPTING && this.state != STATE_DECRYPTED) {
               // `iv` must be assigned before the init below, because getAlgParams reads it.
               this.iv = new byte[length];
               System.arraycopy(iv, offset, this.iv, 0, length);
               // Clearing the parked IV stops a stale value from overwriting this one at the next
               // reInit.
               this.savedIv = null;
               if (this.secretKey != null) {
                  this.symmCipher.init(this.state == STATE_DECRYPT_READY || this.state == STATE_DECRYPT_REINIT ? DECRYPT_MODE : ENCRYPT_MODE, this.secretKey, this.getAlgParams(), this.secureRandom);
               }
            } else {
               // an operation is in progress: keep the new IV until the next re-initialization
               this.savedIv = new byte[length];
               System.arraycopy(iv, offset, this.savedIv, 0, length);
            }

         } else {
            this.iv = new byte[length];
            System.arraycopy(iv, offset, this.iv, 0, length);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] getIV() {
      // Prefers the IV currently held in the engine's parameters, which may differ from the stored
      // copy. An engine that is not yet initialized throws IllegalStateException, and the stored
      // `iv` is then used unchanged.
      try {
         AlgInputParams algParams = (AlgInputParams)this.symmCipher.getAlgorithmParams();
         if (algParams != null) {
            byte[] ivParam = (byte[])algParams.get("iv");
            if (ivParam != null && ivParam.length > 0) {
               // This array is assigned directly. The value returned to the caller is a copy made
               // by Cloner.copy below.
               this.iv = ivParam;
            }
         }
      } catch (IllegalStateException e) {
      }

      // A 9-byte GCM value is a parameter header with no nonce. generateIV extends it to the full
      // 21-byte block, and any failure there is ignored.
      if ("GCM".equals(this.cipherSpec.getFeedbackMode()) && this.iv != null && this.iv.length == 9) {
         try {
            this.generateIV((java.security.SecureRandom)null);
         } catch (JSAFE_Exception e) {
         }
      }

      return Cloner.copy(this.iv);
   }

   /** @deprecated */
   @Deprecated
   public void generateSalt(java.security.SecureRandom sr) throws JSAFE_InvalidUseException {
   }

   /** @deprecated */
   @Deprecated
   public void setSalt(byte[] salt, int offset, int length) {
   }

   /** @deprecated */
   @Deprecated
   public byte[] getSalt() {
      // Salt is not supported here; generateSalt and setSalt do nothing.
      return null;
   }

   /** @deprecated */
   @Deprecated
   public int getOutputBufferSize(int inputSize) {
      // Used to size every temporary buffer in the update, final, wrap and unwrap paths.
      return this.symmCipher.getOutputSize(inputSize);
   }

   /** @deprecated */
   @Deprecated
   public void encryptInit(JSAFE_SecretKey keyObj) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      this.encryptInit(keyObj, (java.security.SecureRandom)null);
   }

   /** @deprecated */
   @Deprecated
   public void encryptInit(JSAFE_SecretKey keyObj, java.security.SecureRandom sr) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      // The wrapped random source is kept for later re-inits. The subclass hook receives the key's
      // fallback form. When the hook returns bytes, they are written back into the caller's key
      // object.
      this.secureRandom = JavaSecureRandomAdapter.wrap(sr);
      byte[] keyBytes = this.prepareEncrypt(keyObj.getFallbackKey(), this.secureRandom);
      if (keyBytes != null) {
         keyObj.setSecretKeyData(keyBytes, 0, keyBytes.length);
      }

   }

   protected abstract byte[] prepareEncrypt(SecretKey key, SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException;

   /** @deprecated */
   @Deprecated
   public void encryptReInit() throws JSAFE_InvalidUseException, JSAFE_IVException {
      // Restores a parked IV, then chooses the cheapest valid transition. After decrypting, a full
      // init in encrypt mode is needed because the direction changes. After encrypting, the
      // engine's reInit keeps the key and direction. ENCRYPT_READY stays as it is. States 3, 6 and
      // 7 defer the engine init to STATE_ENCRYPT_REINIT. CREATED throws.
      if (this.cipherSpec.isIvNotUsed()) {
         throw new JSAFE_InvalidUseException("Cannot re-initialize this object.");
      } else {
         if ((this.state == STATE_DECRYPTED || this.state == STATE_DECRYPTING || this.state == STATE_ENCRYPTED || this.state == STATE_ENCRYPTING) && this.savedIv != null) {
            // Overwrites the contents of the current IV array with the parked bytes, so the IV
            // handed over mid-operation is used from here on.
            System.arraycopy(this.savedIv, 0, this.iv, 0, this.savedIv.length);
            this.savedIv = null;
         }

         if (this.state != STATE_DECRYPTED && this.state != STATE_DECRYPTING) {
            if (this.state != STATE_ENCRYPTED && this.state != STATE_ENCRYPTING) {
               if (this.state == STATE_ENCRYPT_READY) {
                  this.state = STATE_ENCRYPT_READY;
               } else {
                  if (this.state != STATE_DECRYPT_REINIT && this.state != STATE_ENCRYPT_REINIT && this.state != STATE_DECRYPT_READY) {
                     throw new JSAFE_InvalidUseException("Object not initialized.");
                  }

                  this.state = STATE_ENCRYPT_REINIT;
               }
            } else {
               // Resets the engine with the current parameters, which may carry a newly restored
               // IV.
               this.symmCipher.reInit(this.getAlgParams());
               this.state = STATE_ENCRYPT_READY;
            }
         } else {
            try {
               // Reuses the key and random source from the last init because the engine was last
               // set for decryption.
               this.symmCipher.init(ENCRYPT_MODE, this.secretKey, this.getAlgParams(), this.secureRandom);
               this.state = STATE_ENCRYPT_READY;
            } catch (InvalidAlgorithmParameterException e) {
               throw new JSAFE_InvalidUseException(e);
            } catch (InvalidKeyException e) {
               throw new JSAFE_InvalidUseException(e);
            }
         }

      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] encryptUpdate(byte[] input, int inputOff, int inputLen) throws JSAFE_InvalidUseException, JSAFE_IVException {
      return this.processUpdate(ENCRYPT_MODE, input, inputOff, inputLen);
   }

   /** @deprecated */
   @Deprecated
   public int encryptUpdate(byte[] input, int inputOff, int inputLen, byte[] output, int outputOffsetArg) throws JSAFE_InvalidUseException, JSAFE_IVException {
      // The IV check runs only before the first update of an operation. Mid-stream calls in
      // STATE_ENCRYPTING skip it.
      if ((this.state == STATE_ENCRYPT_READY || this.state == STATE_ENCRYPT_REINIT) && this.symmCipher.isIVRequired() && (this.iv == null || this.iv.length == 0)) {
         throw new JSAFE_InvalidUseException("IV missing.");
      } else {
         // A pending direction switch is carried out now, before any data reaches the engine.
         if (this.state == STATE_ENCRYPT_REINIT) {
            this.symmCipher.init(ENCRYPT_MODE, this.secretKey, this.getAlgParams(), this.secureRandom);
            this.state = STATE_ENCRYPT_READY;
         }

         if (this.state != STATE_ENCRYPT_READY && this.state != STATE_ENCRYPTING) {
            throw new JSAFE_InvalidUseException("Object not initialized for encryption.");
         } else {
            // The state changes before the engine call, so if update throws, the object is already
            // STATE_ENCRYPTING.
            this.state = STATE_ENCRYPTING;
            return this.symmCipher.update(input, inputOff, inputLen, output, outputOffsetArg);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] wrapPrivateKey(JSAFE_PrivateKey keyObj, boolean useBER) throws JSAFE_InvalidUseException {
      return this.wrapPrivateKey(keyObj, useBER, (String)null);
   }

   /** @deprecated */
   @Deprecated
   public byte[] wrapPrivateKey(JSAFE_PrivateKey keyObj, boolean useBER, String format) throws JSAFE_InvalidUseException {
      // A null format lets the key choose its default format. A format ending in "PEM" or starting
      // with "SSLC" goes to wrapPrivateKeyPem, whose base version returns an empty array. Any
      // other format must both appear in the key's supported formats and end in "BER"; otherwise
      // it is rejected.
      if (keyObj == null) {
         throw new JSAFE_InvalidUseException("The key to wrap is null.");
      } else {
         if (format != null) {
            if (!format.endsWith("PEM") && !format.startsWith("SSLC")) {
               String[] formats = keyObj.getSupportedGetFormats();

               int i;
               // The loop stops at the first listed format equal to `format` that also ends in
               // "BER". If it runs off the end, i equals formats.length and the format is
               // rejected.
               for(i = 0; i < formats.length && (!format.equals(formats[i]) || !format.endsWith("BER")); ++i) {
               }

               if (i >= formats.length) {
                  throw new JSAFE_InvalidUseException("The format, " + format + ", is not valid for this key");
               }
            } else {
               try {
                  return this.wrapPrivateKeyPem(keyObj, format);
               } catch (Exception e) {
                  throw new JSAFE_InvalidUseException(e);
               }
            }
         }

         try {
            // `format` picks the key's plaintext encoding, while useBER decides whether the
            // ciphertext is wrapped with the algorithm identifier.
            return this.wrapKeyWithFormat(keyObj, useBER, format);
         } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] wrapPublicKey(JSAFE_PublicKey keyObj, boolean useBER) throws JSAFE_InvalidUseException {
      if (keyObj == null) {
         throw new JSAFE_InvalidUseException("The key to wrap is null.");
      } else {
         try {
            // Any failure, including a wrong state, is reported as a use error.
            return this.wrapKey(keyObj, useBER);
         } catch (Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] wrapSecretKey(JSAFE_SecretKey keyObj, boolean useBER) throws JSAFE_InvalidUseException {
      if (keyObj == null) {
         throw new JSAFE_InvalidUseException("The key to wrap is null.");
      } else {
         try {
            return this.wrapKey(keyObj, useBER);
         } catch (Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] encryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      return this.processFinal(ENCRYPT_MODE);
   }

   /** @deprecated */
   @Deprecated
   public int encryptFinal(byte[] output, int outputOffsetArg) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      // Only states 2 and 4 may finish encryption. The message distinguishes a decrypt-side state
      // from any other state, and state 3 falls into the generic case.
      if (this.state != STATE_ENCRYPT_READY && this.state != STATE_ENCRYPTING) {
         if (this.state != STATE_DECRYPT_READY && this.state != STATE_DECRYPTING) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
         } else {
            throw new JSAFE_InvalidUseException("Object not initialized for encryption.");
         }
      } else {
         // The state is set before doFinal, so even a failed final leaves the object finished and
         // needs a reInit before further use.
         this.state = STATE_ENCRYPTED;

         try {
            return this.symmCipher.doFinal(output, outputOffsetArg);
         } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e);
         } catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public void decryptInit(JSAFE_SecretKey keyObj) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      this.decryptInit(keyObj, (java.security.SecureRandom)null);
   }

   /** @deprecated */
   @Deprecated
   public void decryptInit(JSAFE_SecretKey keyObj, java.security.SecureRandom sr) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {
      // Mirrors encryptInit: stores the random adapter, passes the fallback key to the subclass
      // hook, and writes back any bytes the hook returns.
      this.secureRandom = JavaSecureRandomAdapter.wrap(sr);
      byte[] keyBytes = this.prepareDecrypt(keyObj.getFallbackKey(), this.secureRandom);
      if (keyBytes != null) {
         keyObj.setSecretKeyData(keyBytes, 0, keyBytes.length);
      }

   }

   protected abstract byte[] prepareDecrypt(SecretKey key, SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException;

   /** @deprecated */
   @Deprecated
   public void decryptReInit() throws JSAFE_InvalidUseException, JSAFE_IVException {
      // Mirrors encryptReInit with the directions swapped. A switch from encryption needs a full
      // decrypt-mode init, continuing decryption uses the engine's reInit, and states 2, 3 and 7
      // defer to STATE_DECRYPT_REINIT.
      if (this.cipherSpec.isIvNotUsed()) {
         throw new JSAFE_InvalidUseException("Cannot re-initialize this object.");
      } else {
         if ((this.state == STATE_DECRYPTED || this.state == STATE_DECRYPTING || this.state == STATE_ENCRYPTED || this.state == STATE_ENCRYPTING) && this.savedIv != null) {
            System.arraycopy(this.savedIv, 0, this.iv, 0, this.savedIv.length);
            this.savedIv = null;
         }

         if (this.state != STATE_ENCRYPTED && this.state != STATE_ENCRYPTING) {
            if (this.state != STATE_DECRYPTED && this.state != STATE_DECRYPTING) {
               if (this.state == STATE_DECRYPT_READY) {
                  this.state = STATE_DECRYPT_READY;
               } else {
                  if (this.state != STATE_ENCRYPT_REINIT && this.state != STATE_DECRYPT_REINIT && this.state != STATE_ENCRYPT_READY) {
                     throw new JSAFE_InvalidUseException("Object not initialized.");
                  }

                  this.state = STATE_DECRYPT_REINIT;
               }
            } else {
               this.symmCipher.reInit(this.getAlgParams());
               this.state = STATE_DECRYPT_READY;
            }
         } else {
            this.symmCipher.init(DECRYPT_MODE, this.secretKey, this.getAlgParams(), this.secureRandom);
            this.state = STATE_DECRYPT_READY;
         }

      }
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrappedKey, int wrappedKeyOff, int wrappedKeyLen, boolean useBER) throws JSAFE_InvalidUseException {
      return this.unwrapPrivateKey(wrappedKey, wrappedKeyOff, wrappedKeyLen, useBER, (String)null);
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_PrivateKey unwrapPrivateKey(byte[] wrappedKey, int wrappedKeyOff, int wrappedKeyLen, boolean useBER, String cryptoDeviceArg) throws JSAFE_InvalidUseException {
      // Only STATE_DECRYPT_READY is accepted here, unlike unwrapSecretKey, which also takes
      // STATE_DECRYPT_REINIT.
      if (this.state != STATE_DECRYPT_READY) {
         throw new JSAFE_InvalidUseException("Cannot unwrap key, object needs new initialization.");
      } else {
         // By default the unwrapped key is built on this cipher's device.
         if (cryptoDeviceArg == null) {
            cryptoDeviceArg = this.getDevice();
         }

         if (useBER) {
            // The helper returns the offset and length of the contents after the BER header, and
            // these replace the caller's values. For example, a tag byte followed by a single
            // length byte of 48 at offset 0 gives {2, 48}.
            int[] offsetAndLength = BerHelper.parseHeader(wrappedKey, wrappedKeyOff);
            wrappedKeyOff = offsetAndLength[0];
            wrappedKeyLen = offsetAndLength[1];
         }

         try {
            // The decrypted bytes are parsed as a private key encoding and then wiped, whether or
            // not parsing succeeds.
            return this.decryptToPrivateKey(wrappedKey, wrappedKeyOff, wrappedKeyLen, cryptoDeviceArg);
         } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_PublicKey unwrapPublicKey(byte[] wrappedKey, int wrappedKeyOff, int wrappedKeyLen, boolean useBER) throws JSAFE_InvalidUseException {
      return this.unwrapPublicKey(wrappedKey, wrappedKeyOff, wrappedKeyLen, useBER, (String)null);
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_PublicKey unwrapPublicKey(byte[] wrappedKey, int wrappedKeyOff, int wrappedKeyLen, boolean useBER, String cryptoDeviceArg) throws JSAFE_InvalidUseException {
      // Same state rule as unwrapPrivateKey: exactly STATE_DECRYPT_READY.
      if (this.state != STATE_DECRYPT_READY) {
         throw new JSAFE_InvalidUseException("Cannot unwrap key, object needs new initialization.");
      } else {
         if (cryptoDeviceArg == null) {
            cryptoDeviceArg = this.getDevice();
         }

         if (useBER) {
            int[] offsetAndLength = BerHelper.parseHeader(wrappedKey, wrappedKeyOff);
            wrappedKeyOff = offsetAndLength[0];
            wrappedKeyLen = offsetAndLength[1];
         }

         // The buffer is sized for the ciphertext length, and the final output is appended after
         // the update output. The whole buffer, including any unused tail, goes to buildPublicKey.
         byte[] keyBuffer = new byte[this.getOutputBufferSize(wrappedKeyLen)];

         try {
            this.decryptFinal(keyBuffer, this.decryptUpdate(wrappedKey, wrappedKeyOff, wrappedKeyLen, keyBuffer, 0));
            return this.buildPublicKey(keyBuffer, cryptoDeviceArg);
         } catch (JSAFE_Exception e) {
            throw new JSAFE_InvalidUseException(e);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_SecretKey unwrapSecretKey(byte[] wrappedKey, int wrappedKeyOff, int wrappedKeyLen, boolean useBER, String algID) throws JSAFE_InvalidUseException {
      return this.unwrapSecretKey(wrappedKey, wrappedKeyOff, wrappedKeyLen, useBER, algID, (String)null);
   }

   /** @deprecated */
   @Deprecated
   public JSAFE_SecretKey unwrapSecretKey(byte[] wrappedKey, int wrappedKeyOff, int wrappedKeyLen, boolean useBER, String algID, String cryptoDeviceArg) throws JSAFE_InvalidUseException {
      // STATE_DECRYPT_REINIT is allowed because decryptUpdate performs the pending engine init
      // before processing.
      if (this.state != STATE_DECRYPT_READY && this.state != STATE_DECRYPT_REINIT) {
         throw new JSAFE_InvalidUseException("Cannot unwrap key, object needs new initialization.");
      } else {
         if (cryptoDeviceArg == null) {
            cryptoDeviceArg = this.getDevice();
         }

         if (useBER) {
            int[] offsetAndLength = BerHelper.parseHeader(wrappedKey, wrappedKeyOff);
            wrappedKeyOff = offsetAndLength[0];
            wrappedKeyLen = offsetAndLength[1];
         }

         byte[] keyBuffer = null;

         JSAFE_SecretKey key;
         try {
            keyBuffer = new byte[this.getOutputBufferSize(wrappedKeyLen)];
            // totalLength adds the update and final counts. For example, 16 bytes from update and
            // 8 from final give 24 bytes of key data.
            int totalLength = this.decryptUpdate(wrappedKey, wrappedKeyOff, wrappedKeyLen, keyBuffer, 0);
            totalLength += this.decryptFinal(keyBuffer, totalLength);
            DeviceType[] types = getDeviceTypes(cryptoDeviceArg);
            // The key is placed on the module adapted to the first device type of the named
            // device.
            CryptoModule module = ModuleRegistry.adaptModule(this.cryptoModule, types[0]);
            // With BER, the codec parses the encoding from index 0. Without it, exactly
            // totalLength bytes become raw key data for algID.
            if (useBER) {
               key = SecretKeyCodec.createSecretKey(module, keyBuffer, 0);
            } else {
               key = JsafeSecretKeyFactory.newSecretKey(algID, module);
               key.setSecretKeyData(keyBuffer, 0, totalLength);
            }
         } catch (Exception e) {
            throw new JSAFE_InvalidUseException(e);
         } finally {
            // The decrypted key material is wiped on every exit path, including failures.
            SecureWipe.wiper.wipe(keyBuffer);
         }

         return key;
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] decryptUpdate(byte[] input, int inputOff, int inputLen) throws JSAFE_InvalidUseException, JSAFE_IVException {
      return this.processUpdate(DECRYPT_MODE, input, inputOff, inputLen);
   }

   /** @deprecated */
   @Deprecated
   public int decryptUpdate(byte[] input, int inputOff, int inputLen, byte[] output, int outputOffsetArg) throws JSAFE_InvalidUseException, JSAFE_IVException {
      // Mirrors encryptUpdate: the IV check runs only before the first update, a pending switch
      // triggers a decrypt-mode init, and the state becomes DECRYPTING before the engine call.
      if ((this.state == STATE_DECRYPT_READY || this.state == STATE_DECRYPT_REINIT) && this.symmCipher.isIVRequired() && (this.iv == null || this.iv.length == 0)) {
         throw new JSAFE_InvalidUseException("IV missing.");
      } else {
         if (this.state == STATE_DECRYPT_REINIT) {
            this.symmCipher.init(DECRYPT_MODE, this.secretKey, this.getAlgParams(), this.secureRandom);
            this.state = STATE_DECRYPT_READY;
         }

         if (this.state != STATE_DECRYPT_READY && this.state != STATE_DECRYPTING) {
            throw new JSAFE_InvalidUseException("Object not initialized for decryption.");
         } else {
            this.state = STATE_DECRYPTING;
            return this.symmCipher.update(input, inputOff, inputLen, output, outputOffsetArg);
         }
      }
   }

   /** @deprecated */
   @Deprecated
   public byte[] decryptFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      return this.processFinal(DECRYPT_MODE);
   }

   /** @deprecated */
   @Deprecated
   public int decryptFinal(byte[] output, int outputOffsetArg) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      // Only states 6 and 8 may finish decryption. The state becomes DECRYPTED before doFinal, so
      // a padding failure still requires decryptReInit.
      if (this.state != STATE_DECRYPT_READY && this.state != STATE_DECRYPTING) {
         if (this.state != STATE_ENCRYPT_READY && this.state != STATE_ENCRYPTING) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
         } else {
            throw new JSAFE_InvalidUseException("Object not initialized for decryption.");
         }
      } else {
         this.state = STATE_DECRYPTED;

         try {
            return this.symmCipher.doFinal(output, outputOffsetArg);
         } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e);
         } catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e);
         }
      }
   }

   /** @deprecated */
   @Override
   @Deprecated
   public Object clone() throws CloneNotSupportedException {
      // The engine, IVs and key are copied and the random source gets a fresh instance, so the
      // clone can continue from the same state independently of the original.
      JSAFE_SymmetricCipher result = (JSAFE_SymmetricCipher)super.clone();
      result.symmCipher = (SymmCipher)this.symmCipher.clone();
      result.secureRandom = this.secureRandom == null ? null : this.secureRandom.newInstance();
      result.savedIv = Cloner.copy(this.savedIv);
      result.iv = Cloner.copy(this.iv);
      result.secretKey = (SecretKey)Cloner.copy(this.secretKey);
      result.state = this.state;
      return result;
   }

   /** @deprecated */
   @Override
   @Deprecated
   public void clearSensitiveData() {
      // Only the engine is wiped. The `iv`, `savedIv` and `secretKey` fields are left as they are.
      SecureWipe.wiper.wipe(this.symmCipher);
   }

   /**
    * Routes through the buffer-based update so the same state and IV checks apply, then trims the
    * result. If the buffer holds 32 bytes and update writes 16, a 16-byte array is returned.
    */
   private byte[] processUpdate(int mode, byte[] input, int inputOff, int inputLen) throws JSAFE_InvalidUseException, JSAFE_IVException {
      byte[] tempOutput = new byte[this.getOutputBufferSize(inputLen)];
      int outputLen;
      if (mode == DECRYPT_MODE) {
         outputLen = this.decryptUpdate(input, inputOff, inputLen, tempOutput, 0);
      } else {
         outputLen = this.encryptUpdate(input, inputOff, inputLen, tempOutput, 0);
      }

      return ByteArrayUtil.copyPrefix(outputLen, tempOutput);
   }

   private byte[] processFinal(int mode) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException {
      // Sizing for zero new input leaves room only for data the engine is still buffering, plus
      // any padding.
      byte[] tempOutput = new byte[this.getOutputBufferSize(0)];
      int outputLen;
      if (mode == DECRYPT_MODE) {
         outputLen = this.decryptFinal(tempOutput, 0);
      } else {
         outputLen = this.encryptFinal(tempOutput, 0);
      }

      return ByteArrayUtil.copyPrefix(outputLen, tempOutput);
   }

   protected byte[] wrapPrivateKeyPem(JSAFE_PrivateKey keyObj, String format) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException, JSAFE_InvalidKeyException {
      // The base version produces an empty array for every PEM or SSLC request.
      return new byte[0];
   }

   private byte[] wrapKey(JSAFE_Key key, boolean berFormat) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException {
      return this.wrapKeyWithFormat(key, berFormat, (String)null);
   }

   /**
    * With BER output, the subclass's DER algorithm identifier is fetched and passed along to be
    * placed in front of the ciphertext. A null identifier means BER wrapping is impossible.
    * Without BER output, no identifier is passed and its length is 0.
    */
   private byte[] wrapKeyWithFormat(JSAFE_Key key, boolean berFormat, String format) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException {
      byte[] der = null;
      int derLen = 0;
      if (berFormat) {
         der = this.getDERAlgorithmID();
         if (der == null) {
            throw new JSAFE_InvalidUseException("Cannot wrap the given key into a BER.");
         }

         derLen = der.length;
      }

      return this.wrapKeyInto(key, berFormat, format, der, 0, derLen);
   }

   byte[] wrapKeyInto(JSAFE_Key key, boolean useBER, String format, byte[] xtraBytes, int xtraOff, int xtraLen) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_IVException, JSAFE_PaddingException, JSAFE_UnimplementedException {
      // Wrapping requires state 2 or 3, so each wrap consumes a fresh initialization. Afterwards
      // the state is ENCRYPTED, and another wrap needs encryptReInit first.
      if (this.state != STATE_ENCRYPT_READY && this.state != STATE_ENCRYPT_REINIT) {
         throw new JSAFE_InvalidUseException("Cannot wrap key, object needs new initialization.");
      } else {
         byte[][] keyBytes = null;
         byte[] outputBuffer = null;

         int totalLen;
         try {
            if (format == null) {
               format = key.getKeyWrappingFormat(useBER);
            }

            // Only the first encoding returned by the key is encrypted. All of the returned arrays
            // are wiped in the finally block.
            keyBytes = key.getKeyData(format);
            outputBuffer = new byte[this.getOutputBufferSize(keyBytes[0].length)];
            int encrypted = 0;
            encrypted = this.encryptUpdate(keyBytes[0], 0, keyBytes[0].length, outputBuffer, encrypted);
            totalLen = encrypted + this.encryptFinal(outputBuffer, encrypted);
         } finally {
            SecureWipe.wiper.wipe(keyBytes);
         }

         if (!useBER) {
            // If the ciphertext fills the buffer exactly, the buffer itself is returned; otherwise
            // it is trimmed to totalLen.
            if (totalLen == outputBuffer.length) {
               return outputBuffer;
            } else {
               byte[] rv = new byte[totalLen];
               System.arraycopy(outputBuffer, 0, rv, 0, totalLen);
               return rv;
            }
         } else {
            // The BER result combines the algorithm identifier bytes and the first totalLen
            // ciphertext bytes.
            return BerHelper.wrapBer(xtraBytes, xtraOff, xtraLen, outputBuffer, 0, totalLen);
         }
      }
   }

   /**
    * Reads the key algorithm from the decrypted encoding, where false selects the private-key
    * form. It creates the key on the first device type and loads the bytes under the tag algorithm
    * name plus "PrivateKeyBER". An unavailable device is reported with its name.
    */
   protected JSAFE_PrivateKey buildPrivateKey(byte[] inputBytes, String cryptoDeviceArg) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      try {
         String keyAlg = KeyDecoder.decodeKeyType(inputBytes, 0, false);
         JSAFE_PrivateKey privateKey = AsymmetricKeyFactory.newPrivateKey(keyAlg, ModuleRegistry.adaptModule(this.cryptoModule, getDeviceTypes(cryptoDeviceArg)[0]));
         byte[][] keyArray = new byte[][]{inputBytes};
         privateKey.setKeyData(keyAlg + "PrivateKeyBER", keyArray);
         return privateKey;
      } catch (ModuleUnavailableException e) {
         throw new JSAFE_InvalidUseException("Device not available: " + cryptoDeviceArg);
      }
   }

   private JSAFE_PublicKey buildPublicKey(byte[] inputBytes, String cryptoDeviceArg) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
      // Decoding runs outside the try block, so its errors propagate directly; only module
      // availability is converted to a use error.
      String keyAlg = KeyDecoder.decodeKeyType(inputBytes, 0, true);

      try {
         JSAFE_PublicKey publicKey = AsymmetricKeyFactory.newPublicKey(keyAlg, ModuleRegistry.adaptModule(this.cryptoModule, getDeviceTypes(cryptoDeviceArg)[0]));
         byte[][] keyArray = new byte[][]{inputBytes};
         publicKey.setKeyData(keyAlg + "PublicKeyBER", keyArray);
         return publicKey;
      } catch (ModuleUnavailableException e) {
         throw new JSAFE_InvalidUseException("Device not available: " + cryptoDeviceArg);
      }
   }

   /**
    * Starts from the spec's default parameters and adds the IV only when it is non-empty. GCM
    * passes its 21-byte block to the helper that sets the parameters from it, while every other
    * mode stores the bytes under "iv".
    */
   protected AlgInputParams getAlgParams() {
      AlgInputParams params = this.cipherSpec.getDefaultParams();
      if (this.iv != null && this.iv.length > 0) {
         if (this.cipherSpec.getFeedbackMode().equals("GCM")) {
            AlgParamsHelper.setParamsFromIv(params, this.iv);
         } else {
            params.set("iv", this.iv);
         }
      }

      return params;
   }

   /**
    * Decrypts into a buffer sized for the ciphertext and parses the whole buffer. The plaintext is
    * cleared in the finally block even if decryption or parsing fails.
    */
   protected JSAFE_PrivateKey decryptToPrivateKey(byte[] ciphertext, int ciphertextOff, int ciphertextLen, String cryptoDeviceArg) throws JSAFE_InvalidUseException, JSAFE_PaddingException, JSAFE_InputException, JSAFE_IVException, JSAFE_UnimplementedException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException {
      byte[] plaintext = null;

      JSAFE_PrivateKey privateKey;
      try {
         plaintext = new byte[this.getOutputBufferSize(ciphertextLen)];
         this.decryptFinal(plaintext, this.decryptUpdate(ciphertext, ciphertextOff, ciphertextLen, plaintext, 0));
         privateKey = this.buildPrivateKey(plaintext, cryptoDeviceArg);
      } finally {
         SensitiveData.clear(plaintext);
      }

      return privateKey;
   }

   /**
    * ECB gives 0, which generateIV treats as unsupported. CTR gives 16 regardless of block size.
    * Any other mode uses the block size, so a block size of 8 gives 8.
    */
   private int defaultIvLength(int blockSize) {
      if (this.cipherSpec.getFeedbackMode().equalsIgnoreCase("ECB")) {
         return 0;
      } else if (this.cipherSpec.getFeedbackMode().equalsIgnoreCase("CTR")) {
         return 16;
      } else if (this.cipherSpec.getFeedbackMode().equalsIgnoreCase("GCM")) {
         return 21;
      } else {
         return blockSize;
      }
   }

   private void checkIvLength(int length) throws JSAFE_IVException {
      // The length is checked only when the engine requires an IV. The spec decides which lengths
      // are valid for the engine's block size.
      if (this.symmCipher.isIVRequired() && !this.cipherSpec.isIvLengthValid(length, this.symmCipher.getBlockSize())) {
         throw new JSAFE_IVException("Invalid IV length.");
      }
   }
}
