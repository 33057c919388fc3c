package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.KeyPairGeneratorImpl;
import com.rsa.cryptoj.cmp.AsymmetricKeyFactory;
import com.rsa.cryptoj.cmp.AlgorithmCode;
import com.rsa.cryptoj.cmp.ByteUtils;
import com.rsa.cryptoj.cmp.CipherInitializer;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.EntropyUtil;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.RsaPrivateKey;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.cryptoj.cmp.SystemSettings;
import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * <p>This class provides the methods to generate a keypair.</p>
 */
@Deprecated
public final class JSAFE_KeyPair extends JSAFE_Object {	
    
    private static final long serialVersionUID = 6828563333589412570L;

  /**
   * Lifecycle: generateInit, generateStrongInit or setKeys move the object to STATE_INITIALIZED;
   * clearSensitiveData moves it back. generate() requires STATE_INITIALIZED.
   */
  private static final int STATE_UNINITIALIZED = 1;
  private static final int STATE_INITIALIZED = 2;
  
  /**
   * keyType values passed to the module as the "keyType" parameter.
   */
  private static final Integer KEY_TYPE_STANDARD = 0;
  private static final Integer KEY_TYPE_ALTERNATE = 1;
  private static final Integer KEY_TYPE_THREE_PRIME = 2;
    
  private static final int DEFAULT_PUBLIC_EXPONENT = 65537;
  /**
   * Declared but not read by any code in this class.
   */
  private static final int DEFAULT_PRIME_COUNT = 1;
  
  protected int state;
  
  private String algorithm;
  private SecureRandom random;
  private JSAFE_PrivateKey privateKey;
  private JSAFE_PublicKey publicKey;
  
  private CryptoModule module;
  private AlgInputParams params;
  private KeyPairGenerator generator;
  private JSAFE_KeyAttributes privateKeyAttributes;
  private JSAFE_KeyAttributes publicKeyAttributes;
  
  private String device;
  private FipsContext fipsContext;
    
  
  /**
   * Builds a PKCS11 shell, with no generator yet, when create() receives no session. The generator
   * and module are bound later in generateInit. The state field keeps its default of 0 here, which
   * is neither state constant.
   */
  private JSAFE_KeyPair(String algorithm, String device, FipsContext ctx) {
	  this.algorithm = algorithm;
	  this.device = device;
	  this.fipsContext = ctx;
  } 
    
  /**
   * <p>This method gets an instance of this Object with the specified
   * algorithm.</p>
   * 
   * <p>Note that this uses the Global FIPS context for FIPS settings.
   * To create a {@link JSAFE_KeyPair} using some other context, you must
   * use {@link #getInstance(String, String, FIPS140Context)}.</p>
   *
   * @param algorithm the algorithm
   * @param device the device
   * @exception JSAFE_UnimplementedException if algorithm not implemented
   * @exception JSAFE_InvalidParameterException for illegal arguemnt
   * @see #getInstance(String, String, FIPS140Context)
   */
  @Deprecated
  static public JSAFE_KeyPair getInstance(String algorithm, String device) 
      throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
	  return create(algorithm, 
			  		device, 
			  		GlobalFipsContext.getCurrent(), 
			  		null, null);
  }
    
  /**
   * <p>This method gets an instance of this Object with the specified
   * algorithm, using the given session.</p>
   */
  @Deprecated
  static public JSAFE_KeyPair getInstance(String algorithm, JSAFE_Session token) 
    throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
  {
	  return create(algorithm, DeviceType.SOFTWARE.toString(), 
			  		GlobalFipsContext.getCurrent(), 
			  		new JSAFE_Session[] {token}, null);
  }
  
  /**
   * <p>This method gets an instance of this Object with the specified
   * algorithm.</p>
   *
   * @param algorithm The algorithm.
   * @param device The target device.
   * @param context The context to use for this object.
   * @exception JSAFE_UnimplementedException if algorithm not implemented
   * @exception JSAFE_InvalidParameterException if an illegal argument is found
   * @return returns A new instance of this Object.
   */
  @Deprecated
  static public JSAFE_KeyPair getInstance(String algorithm,
	  								 String device,
	  								 FIPS140Context context ) 
    throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
	  return create(algorithm, 
			  		device, 
			  		context.getFipsContext(), 
			  		null, null);
  }
  
  /**
   * Shared factory. When self is non-null (called from generateInit), the existing object is bound
   * in place rather than a new one built. Both exceptions inside the PKCS11 branch are swallowed,
   * so the search falls through to the device loop.
   */
  private static JSAFE_KeyPair create(String a,
			String d, FipsContext context,  JSAFE_Session[] token, JSAFE_KeyPair self) 
			throws JSAFE_UnimplementedException {
		validateRequest(a, d);

		// For PKCS11 or a session, return the object and bind it to the session's module if one is given
		try {
			if (d.equalsIgnoreCase("PKCS11") || token != null) {
				if (self == null) {
					self = new JSAFE_KeyPair(a, d, context);
				}
				// With no session, the PKCS11 object is returned unbound, and generateInit must
				// later supply exactly one session.
				if (token == null)
					return self;
				
				// More than one session is rejected. Only token[0]'s module is ever used.
				if (token == null || token.length != 1)
					throw new JSAFE_UnimplementedException(
							"Algorithm not supported on any devices: " + a);
				CryptoModule mod = token[0].getModule();
				self.generator = mod.newKeyPairGenerator(a);
				self.module = mod;
				self.algorithm = a;
				return self;
			}
		} catch (NoSuchAlgorithmException | ModuleUnavailableException e1) {
			// ignore
		}

		// Devices are tried in the order getDeviceTypes returns them; the first module that supports
		// the algorithm wins. Reaching SOFTWARE ends the search with an exception rather than
		// trying it.
		for (DeviceType type : getDeviceTypes(d)) {
			if (type.equals(DeviceType.SOFTWARE)) {
				throw new JSAFE_UnimplementedException(
						"Algorithm not supported on any devices: " + a);
			} else {
				CryptoModule mod;
				try {
					mod = ModuleRegistry.getModuleFor(context, type);
					return createWithModule(mod, a);
				} catch (NoSuchAlgorithmException | ModuleUnavailableException e) {
					// ignore and fall through to the next device.
				}
			}
		}

		throw new JSAFE_UnimplementedException(
				"Algorithm not supported on any devices: " + a);
	}
  
  /**
   * Objects built here leave device null, so generate() never applies key attributes for them.
   */
  static JSAFE_KeyPair createWithModule(CryptoModule mod, String a) {

		KeyPairGenerator kp = mod.newKeyPairGenerator(a);
		JSAFE_KeyPair o = new JSAFE_KeyPair(a, kp, mod);

		return o;
	}
  
  /**
   * Sets STATE_UNINITIALIZED explicitly so generate() refuses to run before an init call.
   */
  private JSAFE_KeyPair(String algorithm, KeyPairGenerator generator, CryptoModule module) {
	  this.algorithm = algorithm;
	  this.generator = generator;
	  this.module = module;
	  this.state = STATE_UNINITIALIZED;
  }

  @Deprecated
  @Override
  public void clearSensitiveData() {
	  // Wipes the generator and drops both keys and params. The object then needs a fresh init
	  // before generate() works again.
	  SecureWipe.instance.wipe(generator);
	  params = null;
	  if (privateKey != null)
		privateKey.clearSensitiveData();
	  if (publicKey != null)
		publicKey.clearSensitiveData();
      privateKey = null;
      publicKey = null;
      state = STATE_UNINITIALIZED;
  }
  
  /**
   * <p>Clones this object.</p>
   */
  @Deprecated
  @Override
  public Object clone () throws CloneNotSupportedException {
    // The generator is cloned so the two objects do not share generator state; module is shared.
    // generator must be non-null here, so an unbound PKCS11 shell cannot be cloned.
    JSAFE_KeyPair kp = (JSAFE_KeyPair) super.clone();
    kp.generator = (KeyPairGenerator) generator.clone();
    kp.publicKey = (JSAFE_PublicKey) (publicKey == null ? null:publicKey.clone());
    kp.privateKey = (JSAFE_PrivateKey) (privateKey == null ? null:privateKey.clone());
    kp.state = state;
    kp.module = module;
    kp.algorithm = algorithm;
    return (Object)kp;
  }

  /**
   * <p>Generates the KeyPairs.</p>
   * 
   * @exception JSAFE_InvalidUseException if object not initialized
   */
  @Deprecated
  public void generate () throws JSAFE_InvalidUseException {
      if (state != STATE_INITIALIZED)
        throw new JSAFE_InvalidUseException ("Cannot generate keypair, object not initialized.");
      // Attribute flags go to the generator only when the device string is SOFTWARE, ignoring
      // case. The generator is then cast to KeyPairGeneratorImpl.
      if (device != null && device.equalsIgnoreCase(DeviceType.SOFTWARE.toString()))
          applyKeyAttributes();
      // Seeds from the configured random before each generation; random may still be null if no
      // SecureRandom was ever supplied.
      EntropyUtil.seed(random);
      KeyPair kp = generator.generate();
      // Old keys are wiped before being replaced, so references previously handed out by clone are
      // unaffected, but this object's own copies are cleared.
      if (privateKey != null)
    	 privateKey.clearSensitiveData();
      if (publicKey != null)
     	 publicKey.clearSensitiveData();
      privateKey = AsymmetricKeyFactory.wrapPrivateKey(kp.getPrivate(),
                                                              module);
      publicKey = AsymmetricKeyFactory.wrapPublicKey(kp.getPublic(),
                                                           module);
  }

  /**
   * <p>Initializes parameters used in generating keypairs.</p>
   *
   * @param aPublicParams parameters
   * @param someParams keyPairGenParameters
   * @param mySecureRandom the currect secure random object
   * @exception JSAFE_InvalidParameterException if it could not initialize
   * @exception JSAFE_InvalidUseException if it could not initialize
   */
  @Deprecated
  public void generateInit(JSAFE_Parameters aPublicParams,
                           int someParams[],
                           java.security.SecureRandom mySecureRandom) 
  throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
	  generateInit(aPublicParams, someParams, mySecureRandom, null);
  }

  /**
   * <p>Initializes parameters used in generating keypairs.</p>
   *
   * @param aPublicParams parameters
   * @param someParams keyPairGenParameters
   * @param mySecureRandom the currect secure random object
   * @param aToken the session objects used if the generator is not yet created
   * @exception JSAFE_InvalidParameterException if it could not initialize
   * @exception JSAFE_InvalidUseException if it could not initialize
   */
  public void generateInit(JSAFE_Parameters aPublicParams,
                           int someParams[],
                           java.security.SecureRandom mySecureRandom, 
                           JSAFE_Session[] aToken) 
  throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
	  // RSA takes 1 to 3 int parameters and no JSAFE_Parameters; every other algorithm requires
	  // JSAFE_Parameters.
	  if (algorithm.equals("RSA")) {
          if (someParams == null || someParams.length < 1 || someParams.length > 3)
              throw new JSAFE_InvalidParameterException(
                      "Expected 1,2 or 3 keyPairGenParameters");
          if (aPublicParams != null)
              throw new JSAFE_InvalidParameterException("Parameters can not be specified for RSA Key Pairs");
      } else {
          if (aPublicParams == null)
              throw new JSAFE_InvalidParameterException(
                      "Parameters required for " + getAlgorithm() + " Key pairs.");
      }
	  if (mySecureRandom != null) {
          this.random = JavaSecureRandomAdapter.wrap(mySecureRandom);
      }

	  // A generator is absent only for unbound PKCS11 objects. create() binds it here, using
	  // aToken, and reports a missing or unusable session as an invalid parameter.
	  if (generator == null) {
		  try {
			  create(algorithm, device, fipsContext, aToken, this);
		  } catch (JSAFE_UnimplementedException e) {
			  throw new JSAFE_InvalidParameterException(e);
		  }
		  if (generator == null || module == null)
			  throw new JSAFE_InvalidParameterException(
					  "Algorithm not supported on any devices: " + algorithm);
	  }
	  
	  AlgorithmParams initiallizationParams = null;
	  
	  if (algorithm.equals("RSA")) {
		  params = module.newAlgInputParams();
		  params.set("keyBits", someParams[0]);
		  // Default keyType depends on the global FIPS mode: STANDARD in FIPS mode, ALTERNATE
		  // otherwise. A three-prime request overrides it.
		  params.set("keyType", SystemSettings.isFipsMode() ? KEY_TYPE_STANDARD : KEY_TYPE_ALTERNATE);
		  // Layouts: {bits}, {bits, pubExp} or {bits, primes, pubExp}. primes must be 2 or 3. For
		  // example, {2048, 3, 65537} selects THREE_PRIME with exponent 65537. With one element,
		  // no pubExp is set, so the module's default applies.
		  if (someParams.length == 2) {
			  params.set("pubExp", ByteUtils.intToBytes(someParams[1]));
		  }
		  else if (someParams.length == 3) {
			  params.set("pubExp", ByteUtils.intToBytes(someParams[2]));
			  if (someParams[1] == 3) {
				  params.set("keyType", KEY_TYPE_THREE_PRIME);
			  }
			  else if (someParams[1] != 2) {
				  throw new JSAFE_InvalidParameterException("Invalid number of primes.");
			  }
		  }
		  initiallizationParams = params;
	  }

	  // For non-RSA algorithms, the domain parameters replace any RSA params.
	  if (aPublicParams != null) {
		  initiallizationParams = aPublicParams.getDomainParams();
	  }
	  
	  try {
		  this.generator.initialize(initiallizationParams, random);
	  } catch (InvalidAlgorithmParameterException e) {
		  throw new JSAFE_InvalidParameterException(e);
	  }
	  this.state = STATE_INITIALIZED;
  }

  /**
   * <p>Generates a keypair from the given start values and returns the
   * private key data.</p>
   *
   * @param random0 start value
   * @param random1 start value
   * @param random2 start value
   * @param random3 start value
   * @param random4 start value
   * @param prime start value
   * @return the key-generator data
   * @throws JSAFE_InvalidUseException if not initialized or the values are rejected
   * @see JSAFE_PrivateKey#getKeyData
   */
  @Deprecated
  public byte[][] generateKeyPair (byte random0[], byte random1[],
                                   byte random2[], byte random3[], byte random4[],
                                   byte[] prime)
      throws JSAFE_InvalidUseException
  {
		// Reuses the params left by a previous init when present, so keyBits and pubExp carry
		// over, and adds the start values on top. A new params object is created otherwise.
		if (this.params == null)
			this.params = module.newAlgInputParams();
		params.set("startVals", new byte[][] {random0, random1, random2, random3, random4, prime});

	  try {
		  generator.initialize(params, random);
	  } catch (InvalidAlgorithmParameterException e) {
		  throw new JSAFE_InvalidUseException(e);
	  }
	  // Requires prior initialization, because generate() checks state even though the generator
	  // was just reinitialized. The cast assumes an RSA private key.
	  generate();
	  return ((RsaPrivateKey)privateKey).getKeyData();
  }

  /**
   * <p>Re-initializes the keypair generator.</p>
   */
  @Deprecated
  public void generateReInit () throws JSAFE_InvalidUseException {
    // Only verifies the state and otherwise has no effect.
    if (state != STATE_INITIALIZED) 
      throw new JSAFE_InvalidUseException("Could not reInit, object not initialized.");
  }

  /**
   * <p>Initializes parameters used in generating strong RSA keypairs. This is
   * only valid for RSA Keypairs.  This method behaves similarly
   * to <code>generateInit</code> in terms of the arguments.</p>
   *
   * @param aPublicParams parameters
   * @param someParams keyPairGenParameters
   * @param mySecureRandom the currect secure random object
   * @exception JSAFE_InvalidParameterException if it could not initialize
   * @exception JSAFE_InvalidUseException if it could not initialize
   * @exception InvalidAlgorithmParameterException if an error when initializing
   */
  @Deprecated
  public void generateStrongInit (JSAFE_Parameters aPublicParams, int someParams[],
                                  java.security.SecureRandom mySecureRandom) 
      throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException, 
             java.security.InvalidAlgorithmParameterException
  {
	  if (algorithm.equals("RSA")) {
          if (someParams == null || someParams.length < 1 || someParams.length > 3)
              throw new JSAFE_InvalidParameterException(
                      "Expected 1, 2 or 3 keyPairGenParameters");
      } else {
          throw new JSAFE_InvalidParameterException(
                  "generateStrongInit only available for RSA key pairs.");
      }
      if (aPublicParams != null) {
          throw new JSAFE_InvalidParameterException(
                  "Parameters can not be specified for RSA Key Pairs");
      }
      if (mySecureRandom != null) {
          this.random = JavaSecureRandomAdapter.wrap(mySecureRandom);
      }
      
      // Unlike generateInit, keyType is always STANDARD unless three primes are requested, and one
      // parameter defaults pubExp to 65537. Unlike generateInit, module must already be set,
      // because no binding happens here.
      params = module.newAlgInputParams();
      params.set("keyBits", someParams[0]);
      params.set("keyType", KEY_TYPE_STANDARD);
      if (someParams.length == 1) {
    	  params.set("pubExp", ByteUtils.intToBytes(DEFAULT_PUBLIC_EXPONENT));
      }
      else if (someParams.length == 2) {
    	  params.set("pubExp", ByteUtils.intToBytes(someParams[1]));
      }
      else if (someParams.length == 3) {
    	  params.set("pubExp", ByteUtils.intToBytes(someParams[2]));
    	  if (someParams[1] == 3) {
    		  params.set("keyType", KEY_TYPE_THREE_PRIME);
    	  }
    	  else if (someParams[1] != 2) {
    		  throw new JSAFE_InvalidParameterException("Invalid number of primes.");
    	  }
      }
      
      try {
    	  // CipherInitializer runs on the params before the generator sees them; both exception
    	  // kinds are reported as invalid parameters.
    	  CipherInitializer.initialize(1, module, params);
    	  this.generator.initialize(params, random);
	  } 
      catch (InvalidAlgorithmParameterException e) {
		  throw new JSAFE_InvalidParameterException(e);
		  } catch (java.security.InvalidAlgorithmParameterException e) {
			  throw new JSAFE_InvalidParameterException(e);
		  }
		  this.state = JSAFE_KeyPair.STATE_INITIALIZED;
  }

  /**
   * <p>This method returns the algorithm that will be used to generate
   * KeyPairs.</p>
   *
   * @return the algorithm
   */
  @Deprecated
  public String getAlgorithm () {
    return algorithm;
  }

  /**
   * Returns the underlying device of this object.
   * @see com.rsa.jsafe.JSAFE_Object#getDevice
   */
  @Deprecated
  public String getDevice ()
  {
      // Before a module is bound, the requested device name is reported instead.
      if (module == null)
    	  return this.device;
	return module.getDeviceType();
  }

  /**
   * Returns a list of underlying devices for this object.
   * @see com.rsa.jsafe.JSAFE_Object#getDeviceList
   */
  @Deprecated
  public String[] getDeviceList ()
  {		
	String[] ret = new String[1];
	Arrays.fill(ret, getDevice());
	return ret;
  }

  /**
   * <p>This gives the private key data from the object.</p>
   * 
   * @return the private key
   */
  
  @Deprecated
  public JSAFE_PrivateKey getPrivateKey() {
	  try {
		  // Throws NullPointerException if no key has been generated or set; a clone failure
		  // yields null.
		  return (JSAFE_PrivateKey) privateKey.clone();
	  } catch (CloneNotSupportedException e) {
		  return null;
	  }
  }
  
  /**
   * <p>This gives the public key data from the object.</p>
   *
   * @return the public key
   */
  @Deprecated
  public JSAFE_PublicKey getPublicKey() {
	  try {
		  // Same contract as getPrivateKey: a clone is returned, and calling it with no key throws
		  // NullPointerException.
		  return (JSAFE_PublicKey) publicKey.clone();
	  } catch (CloneNotSupportedException e) {
		  return null;
  }
  }

  /**
   * <p>Set the Public/Private keys from JSAFE_PublicKey &amp;
   * JSAFE_PrivateKeys.</p>
   * 
   * @param aPublicKey the public key
   * @param aPrivateKey the private key 
   * @exception JSAFE_InvalidKeyException if the key does not match this algorithm
   */
  @Deprecated
  public void setKeys (JSAFE_PublicKey aPublicKey,
                       JSAFE_PrivateKey aPrivateKey)
      throws JSAFE_InvalidKeyException
  {
	  // Algorithm matching is checked only against keys already held, so the first call accepts
	  // any pair. Null arguments throw NullPointerException.
	  if ((publicKey != null && !publicKey.getAlgorithm().equals(aPublicKey.getAlgorithm())) ||
			  (privateKey != null && !privateKey.getAlgorithm().equals(aPrivateKey.getAlgorithm())))
          throw new JSAFE_InvalidKeyException("Public/Private key does not match algorithm");

      // If cloning fails, the exception is silently dropped: the public key may already be
      // replaced while the private key and state are left unchanged.
      try {
          this.publicKey = (JSAFE_PublicKey) aPublicKey.clone();
		  this.privateKey = (JSAFE_PrivateKey) aPrivateKey.clone();
		  this.state = STATE_INITIALIZED;
	  } catch (CloneNotSupportedException e) {
	  }
  }

  /**
   * <p>This method allow a user to set the attributes that are applied
   * to the generated private key.</p>
   *
   * @param aKeyAttributes - key attributes to set
   * @see JSAFE_KeyAttributes
   */
  @Deprecated
  public void setPrivateKeyAttributes (JSAFE_KeyAttributes aKeyAttributes) {
      // Stored by reference. Only read when generate() runs on a SOFTWARE device, so later changes
      // to the object affect the next generation.
      this.privateKeyAttributes = aKeyAttributes;
  }

  /**
   * <p>This method allow a user to set the attributes that are applied
   * to the generated public key.</p>
   *
   * @param aKeyAttributes - key attributes to set
   * @see JSAFE_KeyAttributes
   */
  @Deprecated
  public void setPublicKeyAttributes (JSAFE_KeyAttributes aKeyAttributes) {
      this.publicKeyAttributes = aKeyAttributes;
  }
  
  private void applyKeyAttributes() {
      List<AlgorithmCode> flags = JSAFE_KeyAttributes.combineFlags(privateKeyAttributes, publicKeyAttributes);
      if (flags != null) {
          // The cast assumes a KeyPairGeneratorImpl, which holds only for the SOFTWARE path that
          // calls this method. Flags are applied in list order, with 354 first.
          KeyPairGeneratorImpl kgen = (KeyPairGeneratorImpl) generator;
          for (AlgorithmCode flag : flags) {
        	  kgen.setAttribute(flag.getCode(), flag.isFlagged());
          }
      }
  }
}
