package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * JCA key pair generator that delegates to a module generator. Subclasses supply size and spec
 * checks, parameter conversion, and the algorithm name.
 */
public abstract class AbstractKeyPairGenerator extends KeyPairGenerator {

	static final String invalidParamsMessage = "Parameters not valid for"
			+ " key generation algorithm.";
	CryptoModule module;
	FipsContext device;
	/**
	 * Non-null after construction unless both module and deviceTypes were null. Then it stays null
	 * until a subclass sets it.
	 */
	com.rsa.crypto.KeyPairGenerator delegate;
	/**
	 * Becomes true only after delegate.initialize succeeds.
	 */
	boolean initialized;
	SecureRandom random;
	
	/**
	 * <p>
	 * Creates a key pair generator for a specific algorithm
	 * </p>
	 * @param algorithm - string name for the algorithm to use in the 
	 * key pair generator
	 * @param device - the FIPS context
	 * @param deviceTypes - list of valid device types to use when 
	 * selecting a crypto module. If <code>module</code> is specified,
	 * this can be <code>null</code>.
	 * @param module - crypto module from which to obtain the key
	 * generator; this may be <code>null</code>. 
	 */
	protected AbstractKeyPairGenerator(String algorithm, FipsContext device, List<DeviceType> deviceTypes, 
			CryptoModule module) {
		super(algorithm);
		this.device = device;
		// An explicit module wins, and a missing algorithm there propagates.
		if (module != null) {
			// If the module was specified, then use it to generate the
			// specified key.
			this.module = module;
			this.delegate = this.module.newKeyPairGenerator(algorithm);
		} else if (deviceTypes != null) {
			// Otherwise, loop through the device types and select the
			// first available device type that supports the algorithm.
			boolean found = false;
			for (DeviceType type : deviceTypes) {
				try {
					// module is overwritten on each attempt. A failed search throws below, so a
					// module without the algorithm never survives.
					this.module = ModuleRegistry.getModuleFor(device, type);
					this.delegate = this.module.newKeyPairGenerator(algorithm);
					found = true;
					break;
				} catch (NoSuchAlgorithmException e) {
					// ignore
				} catch (ModuleUnavailableException ex) {
					// ignore
				}
			}
			// An empty list also ends here.
			if (!found) {
				throw new NoSuchAlgorithmException("Algorithm not supported on any devices");
			}
		}
	}

	/**
	 * <p>
	 * default implementation initializes with <code>null</code> 
	 * SecureRandom instance
	 * </p>
	 */
	@Override
	public void initialize(int keySize) {
		this.initialize(keySize, null);
	}

	/**
	 * <p>
	 * Key generation will always be reseeded from the SecureRandom
	 * that is set here. All key pair generation requires 
	 * initialization; if this method is not called, then
	 * another <code>initialize</code> method must be called before
	 * any call to <code>generateKeyPair()</code>.
	 * </p>
	 */
	@Override
	public void initialize(int keysize, java.security.SecureRandom random) {
		// Checked before any state changes. The FIPS flag comes from the context.
		checkKeySize(keysize, device.isFipsMode());
		SecureRandom rand = JavaSecureRandomAdapter.wrap(random, device);
		AlgorithmParams params = createParamsForSize(keysize, rand);
		try {
			// Save the SecureRandom instance to seed future key generations.
			this.random = rand;
			delegate.initialize(params, rand);
			initialized = true;
		} catch (InvalidAlgorithmParameterException e) {
			// Unchecked, because initialize(int, SecureRandom) cannot declare a checked exception.
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * <p>
	 * Checks a key size.
	 * </p>
	 * 
	 * @param keySize - the key size to check
	 * @param fipsMode <code>true</code> if FIPS mode is set
	 * @throws InvalidParameterException if key size is invalid
	 */
	abstract void checkKeySize(int keySize, boolean fipsMode) throws InvalidParameterException;

	/**
	 * <p>
	 * Checks a spec. 
	 * </p>
	 * 
	 * @param spec - the spec to check
	 * @param fipsMode <code>true</code> if FIPS mode is set
	 * @throws java.security.InvalidAlgorithmParameterException if the spec is invalid
	 */
	abstract void checkSpec(AlgorithmParameterSpec spec, boolean fipsMode) 
			throws java.security.InvalidAlgorithmParameterException;

	/**
	 * <p>
	 * The default implementation of this method checks the spec
	 * and then generates the AlgorithmParams object.
	 * </p>
	 * @param params - the algorithm input parameters
	 * @param random - the source of cryptographically strong random numbers
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params,
			java.security.SecureRandom random) 
			throws java.security.InvalidAlgorithmParameterException {
		// Initializes the key generator from parameters. For RSA, these
		// parameters are the modulus size and public exponent.

		checkSpec(params, device.isFipsMode());

		/*
		 * A ResetParameterSpec clears the sensitive data held by the
		 * underlying generator.
		 */
		if (params instanceof ResetParameterSpec) {
			// checkSpec runs first, so a subclass check can still refuse a reset. A reset changes
			// neither initialized nor random.
			clearKeyMaterial();
			return;
		}
		
		List<PKCS11KeyAttribute>attrList = null;
		AlgorithmParameterSpec moduleParams = params;

		// If the params are a PKCS11KeyGenParamSpec,
		// pull off the key attributes and the inner key spec
		if (params instanceof PKCS11KeyGenParamSpec) {			
			// Gather the key attributes.
			PKCS11KeyGenParamSpec paramSpec = (PKCS11KeyGenParamSpec)params;
			attrList = paramSpec.getKeyAttributes();
			moduleParams = paramSpec.getKeySpec();
			// With no inner spec, the size route is used. Attributes are applied afterward,
			// because initialize(int, ...) ignores them.
			if (moduleParams == null) {
				// Initialize from the key strength instead
				initialize(paramSpec.getKeyStrength(), random);
				// Set the key attributes
				applyKeyAttributes(attrList);
				return;
			}
		}
		
		// Now initialize with a key spec
		SecureRandom rand = JavaSecureRandomAdapter.wrap(random, device);
		AlgorithmParams aip = createParams(moduleParams);
		try {
			// Save the SecureRandom instance to seed future key generations.
			this.random = rand;
			delegate.initialize(aip, rand);
			// Attributes are applied only after the delegate accepted its parameters. initialized
			// is set after both steps.
			applyKeyAttributes(attrList);
			initialized = true;
		} catch (InvalidAlgorithmParameterException e) {
			throw new java.security.InvalidAlgorithmParameterException(
					e.getMessage());
		}
	}
		
	/**
	 * Sets PKCS#11 key attributes on the generator.
	 * @param attrList - a <code>List</code> of <code>PKCS11KeyAttribute</code>
	 * objects that contain key template information. 
	 */
	private void applyKeyAttributes(List<PKCS11KeyAttribute> attrList) {
		// A null list means no attributes. A non-null list requires the delegate to be of the cast
		// type.
		if (attrList != null) {
			com.rsa.crypto.ncm.key.n kgen = 
					(com.rsa.crypto.ncm.key.n) delegate;
			for(PKCS11KeyAttribute attribute : attrList) {
				kgen.a(attribute.getAttributeId(), attribute.getValue());
			}
		}
	}

	/**
	 * <p>
	 * Creates AlgorithmParams object from spec.
	 * </p>
	 * @param spec - the algorithm parameters to check and
	 * convert to <code>AlgorithmParams</code>.
	 * @return an instance of <code>AlgorithmParams</code>
	 */
	abstract AlgorithmParams createParams(AlgorithmParameterSpec spec) 
			throws java.security.InvalidAlgorithmParameterException;

	/**
	 * <p>
	 * creates AlgorithmParams object from key size spec.
	 * </p>
	 * @param keysize
	 * @param random
	 * @return an instance of <code>AlgorithmParams</code>
	 */
	abstract AlgorithmParams createParamsForSize(int keysize, 
			SecureRandom random);

	/**
	 * <p>
	 * Generates a key pair.
	 * </p>
	 */
	@Override
	public KeyPair generateKeyPair() {
		if (!initialized) {
			throw new CryptoException("Key pair generation not initialized.");
		}
		// Reseeded before every pair, not only at initialization.
		EntropyUtil.seed(this.random);
		com.rsa.crypto.KeyPair kp;
		try {
			kp = delegate.generate();
		} catch (NullPointerException e) {
			// Invalid parameters surface here as a NullPointerException.
			throw new IllegalStateException(invalidParamsMessage);
		}
		// Wrapper objects are named by algorithmName(), which may differ from the module algorithm
		// name.
		return new KeyPair(
				KeyObjectFactory.createPublicKey(algorithmName(), kp.getPublic(), module),
				KeyObjectFactory.createPrivateKey(algorithmName(), kp.getPrivate(), module));
	}

	/**
	 * Pass back the algorithm name. This could be
	 * different than the name used to get the KeyPairGenerator from the module.
	 * 
	 * @return the algorithm name
	 */
	abstract String algorithmName();

	/**
	 * <p>
	 * Clears the sensitive data held by the key pair generator.
	 * </p>
	 */
	void clearKeyMaterial() {
		delegate.clearSensitiveData();
	}
}
