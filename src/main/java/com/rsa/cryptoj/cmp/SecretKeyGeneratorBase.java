package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.jsafe.provider.Poly1305ParameterSpec;
import com.rsa.jsafe.provider.SSSKeySpec;
import com.rsa.jsafe.provider.SSSParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Base JCE key generator SPI. Each subclass fixes the algorithm name and a default key size. The
 * native generator and its module are chosen once in the constructor and reused for every key.
 */
public abstract class SecretKeyGeneratorBase extends KeyGeneratorSpi {

	/* Messages. */
	private final static String keySizeMessage = "Illegal key size.";
	private final static String paramsRequiredMessage = 
			"Algorithm parameters are required.";

	/**
	 * Constructor default size. It is used by engineInit(SecureRandom), by lazy initialization,
	 * and by the exact-match check in validateKeySize.
	 */
	final int keySize;
	private final FipsContext device;
	final KeyGenerator keyGenerator;
	/**
	 * Holds what validateKeySize returned, not the raw request. For DES, a request of 56 is stored
	 * as 64.
	 */
	private int initKeySize;
	/**
	 * Null means not yet initialized, or reset. engineGenerateKey treats null as a cue to run
	 * default initialization.
	 */
	private SecureRandom random;
	/**
	 * Assigned inside createKeyGenerator. wrapKey and the SSS and Poly1305 engineInit methods
	 * depend on it being set.
	 */
	CryptoModule module;
	
	/**
	 * <p>
	 * Base class constructor.
	 * </p>
	 * 
	 * @param algorithm - component name to use with the device type
	 * @param keySize - the key size in bits
	 * @param device - FIPS context
	 * @param deviceTypes - list of device types, used to select the 
	 * appropriate crypto module. If module is specified, this may be 
	 * <code>null</code>
	 * @param module - crypto module from which to obtain the key generator
	 * If <code>null</code>, an appropriate module is selected based on 
	 * device type.
	 */
	protected SecretKeyGeneratorBase(String algorithm, int keySize, 
			FipsContext device, List<DeviceType> deviceTypes, CryptoModule module) {
		this.device = device;
		this.keySize = keySize;
		// createKeyGenerator also sets module as a side effect. The field has no initializer, so
		// nothing overwrites that value afterward.
		this.keyGenerator = 
				createKeyGenerator(algorithm, device, deviceTypes, module); 
	}
	
	/**
	 * Creates a <code>KeyGenerator</code> from a <code>CryptoModule</code>
	 * object. If <code>module</code> is null, then a module is selected
	 * based on device type and the generator is created from that module.
	 * 
	 * @param name - component name to use with the device type
	 * @param context - FIPS context
	 * @param deviceTypes - list of device types, used to select the 
	 * appropriate crypto module. If module is specified, this may be 
	 * <code>null</code>
	 * @param module - crypto module containing the key generator. If
	 * <code>null</code> then an appropriate module is selected based
	 * on device type.
	 * @return an instance of <code>KeyGenerator</code>
	 */
	private KeyGenerator createKeyGenerator(String name, FipsContext context, 
			List<DeviceType> deviceTypes, CryptoModule module) {
		// An explicit module wins and deviceTypes is not consulted. If that module lacks the
		// algorithm, its exception propagates with no fallback.
		if (null != module) {
			// If the caller specified the module, then use it
			this.module = module;
			return module.newKeyGenerator(name);
		} else {
			// Otherwise, search the list of device types until you find
			// a crypto module that supports the specified algorithm.
			KeyGenerator kg;
			// When module is null, deviceTypes must be non-null. Device types are tried in list
			// order and the first one supporting the algorithm wins. An empty list, or no match,
			// ends in the SecurityException below.
			for (DeviceType type : deviceTypes) {
				// Unavailable modules and modules without the algorithm are skipped silently so
				// the next device type can be tried.
				try {
					CryptoModule m = 
							ModuleRegistry.getModuleFor(context, type);
					kg = m.newKeyGenerator(name);
					// The module is recorded only after its generator was created, so a module
					// that lacks the algorithm is never kept.
					this.module = m;
					return kg;
				} catch (NoSuchAlgorithmException e) {
					// ignore
				} catch (ModuleUnavailableException e2) {
					// ignore
				}
			}
			// If we didn't find the algorithm, throw an exception.
			throw new SecurityException("Algorithm not supported" + name);
		}
	}

	/* (non-Javadoc)
	 * @see javax.crypto.KeyGeneratorSpi
	 * #engineInit(java.security.SecureRandom)
	 */
	@Override
	public void engineInit(java.security.SecureRandom random) {
		// The constructor default still goes through validateKeySize, so remapping subclasses such
		// as DESede store their mapped size.
		applyKeySize(keySize, random);
	}

	/* (non-Javadoc)
	 * @see javax.crypto.KeyGeneratorSpi
	 * #engineInit(int, java.security.SecureRandom)
	 */
	@Override
	public void engineInit(int keySize, java.security.SecureRandom random) 
			throws InvalidParameterException {
		applyKeySize(keySize, random);
	}

	/**
	 * The size is validated before anything is stored. A rejected size leaves the previous size
	 * and random source untouched.
	 */
	void applyKeySize(int keySize, java.security.SecureRandom random) {
		initKeySize = validateKeySize(keySize);
		// random may be null here when this is reached from engineGenerateKey.
		this.random = JavaSecureRandomAdapter.wrap(random, device);
	}

	/**
	 * <p>
	 * Default key size validation; since the key size is 
	 * defined at constructor time, the <code>keySize</code>
	 * value must match exactly. Subclasses may override this
	 * method to perform alternate validation.
	 * </p>
	 * @param keySize - the key size in bits to validate
	 * @return the validated key size
	 */
	int validateKeySize(int keySize) {
		// Default rule is an exact match. CMAC, for example, accepts only 128 and rejects 256.
		if (this.keySize != keySize) {
			throw new InvalidParameterException(keySizeMessage +
				" expected " + this.keySize + 
				" actual " + keySize);
		}
		return this.keySize;
	}

	/* (non-Javadoc)
	 * @see javax.crypto.KeyGeneratorSpi
	 * #engineInit(java.security.spec.AlgorithmParameterSpec, 
	 * java.security.SecureRandom)
	 */
	@Override
	public void engineInit(AlgorithmParameterSpec params, 
			java.security.SecureRandom random) 
					throws InvalidAlgorithmParameterException {
		/*
		 * Our implementation always generates keys for the specific algorithm
		 * defined by the particular subclass.  So the algorithm should not
		 * be set here.
		 * 
		 * Specifying algorithm parameters is inappropriate for this key 
		 * generator.
		 * 
		 * An exception: A ResetParameterSpec has been provided so that
		 * the key generator can be reseeded.
		 */
		if (params instanceof ResetParameterSpec) {
			// Reset only. The random argument is ignored, and the next generateKey falls back to
			// the constructor default size.
			resetState();
		} else {
			// Null params also land here, because instanceof is false for null.
			throw new InvalidAlgorithmParameterException(
				"Initialization with AlgorithmParameterSpec is "
						+ "inappropriate for this key generator.");
		}
	}

	/* (non-Javadoc)
	 * @see javax.crypto.KeyGeneratorSpi#engineGenerateKey()
	 */
	@Override
	public SecretKey engineGenerateKey() {
		// Verify that there is a source of randomness
		if (this.random == null) {
			// Lazy default initialization with the default size. The call is virtual, so SSS and
			// Poly1305 must refuse before reaching this point, since their overrides throw.
			this.engineInit(null);
		}
		// Entropy is fed into the random source before every key, not only at initialization.
		EntropyUtil.seed(this.random);
		com.rsa.crypto.SecretKey k = 
				keyGenerator.generate(this.initKeySize, this.random);
		return wrapKey(k);
	}
	
	/**
	 * <p>
	 * Wraps this key so that it is returned by engineGenerateKey.
	 * </p>
	 * 
	 * @param key - the key to wrap
	 * @return the wrapped SecretKey
	 */
	SecretKey wrapKey(com.rsa.crypto.SecretKey key) {
		// The wrapper type follows the module the key came from.
		if (Pkcs11KeyUtil.isPkcs11Module(module)) {
			return new Pkcs11SecretKey(key, key.getAlg());
		} else {
			return new BaseSecretKey(key);
		}
	}
	
	/**
	 * <p>
	 * Resets the state to enable proper reseeding of the key generator.
	 * </p>
	 */
	void resetState() {
		// Clearing random forces a fresh default initialization on the next generateKey.
		random = null;
		// The generator object is final and is reused after wiping.
		SecureWipe.WIPER.wipe(keyGenerator);
	}

	/**
	 * <p>
	 * Generates SSS keys.
	 * </p>
	 * 
	 *
	 */
	public static class SssKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * Set only by a successful SSSParameterSpec init, and cleared by resetState.
		 */
		private boolean initialized = false;
		private int keyThreshold;
		/**
		 * Kept so resetState can wipe it.
		 */
		private byte[] secret;
		/**
		 * Kept because wrapKey rebuilds the key spec from it, and so resetState can wipe it.
		 */
		private byte[][] xData;
		private String digest;
		
		/**
		 * <p>
		 * Instantiates a key generator object for SSS.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public SssKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			// Zero is never a valid SSS size, so every use needs an SSSParameterSpec.
			super("SSS", 0, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			// Inclusive range, 128 to 4096 bits.
			if (keySize >= 128 && keySize <= 4096) {
				return keySize;
			}
			throw new InvalidParameterException(keySizeMessage + 
					" actual " + keySize);
		}

		/**
		 * <p>
		 * Use the <code>engineInit(AlgorithmParameterSpec params,
		 * java.security.SecureRandom rand)</code> method instead.
		 * </p>
		 */
		@Override
		public void engineInit(java.security.SecureRandom rand) {
			throw new UnsupportedOperationException(paramsRequiredMessage);
		}

		/**
		 * <p>
		 * Use the <code>engineInit(AlgorithmParameterSpec params,
		 * java.security.SecureRandom rand)</code> method instead.
		 * </p>
		 */
		@Override
		public void engineInit(int keySize, java.security.SecureRandom rand) 
				throws InvalidParameterException {
			throw new UnsupportedOperationException(paramsRequiredMessage);
		}

		@Override
		public void engineInit(AlgorithmParameterSpec params,
				java.security.SecureRandom rand) 
						throws InvalidAlgorithmParameterException {
			// Other specs go to the base class, so ResetParameterSpec still resets and anything
			// else is rejected.
			if (params instanceof SSSParameterSpec) {
				SSSParameterSpec p = (SSSParameterSpec) params;
				// The size is checked first, so an out-of-range size leaves the fields below
				// unchanged.
				applyKeySize(p.getKeySize(), rand);
				AlgInputParams op = module.newAlgInputParams();
				// Stored as well as passed to the module, because wrapKey needs keyThreshold,
				// xData and digest again.
				this.keyThreshold = p.getKeyThreshold();
				op.set("keyThreshold", keyThreshold);
				this.secret = p.getSecret();
				op.set("secret", secret);
				this.xData = p.getXData();
				op.set("xData", xData);
				this.digest = p.getDigest();
				op.set("digest", digest);
				try {
					// The library exception is rethrown as the JCE checked type expected by init
					// callers.
					keyGenerator.initialize(op);
				} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
					throw new InvalidAlgorithmParameterException(e.getMessage());
				}
				// Set only after the module accepted all four values.
				initialized = true;
			} else {
				super.engineInit(params, rand);
			}
		}

		@Override
		public SecretKey engineGenerateKey() {
			// Required before super.engineGenerateKey. Its lazy engineInit(null) would otherwise
			// hit the unsupported override above.
			if (!initialized) {
				throw new SecurityException(
					"SSS key generator has not been initialized.");
			}

			// Library exceptions are rethrown as unchecked SecurityException, because
			// engineGenerateKey declares none.
			try {
				return super.engineGenerateKey();
			} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
				throw new SecurityException(e.getMessage());
			} catch (CryptoException e) {
				throw new SecurityException(e.getMessage());
			}
		}
		
		/**
		 * <p>
		 * Wraps this <code>SecretKey</code> so that it is returned 
		 * from engineGenerateKey.
		 * </p>
		 * 
		 * @param key - the <code>com.rsa.crypto.SecretKey</code> to wrap
		 * @return a wrapped <code>SecretKey</code>. 
		 */
		@Override
		SecretKey wrapKey(com.rsa.crypto.SecretKey key) {
			// For SSS keys, we can't just use the returned value, but we
			// need to create a new SSSKeySpec and SssSecretKey from the
			// parts of the shared key.
			SharedSecretKey sharedKey = (SharedSecretKey)key;
			// The generated shared key carries modulus, yData and digestData as named entries.
			AlgInputParams shared = (AlgInputParams) sharedKey.getSharedParams();
			byte [] modulus = (byte[]) shared.get("modulus");
			byte[][] yData = (byte[][])shared.get("yData");
			byte [] digestData = (byte[]) shared.get("digestData");
			// Threshold, xData and digest come from the init fields, not from the generated key.
			SssSecretKey sssSecretKey = new SssSecretKey(new SSSKeySpec(keyThreshold, modulus, xData, yData, digest, digestData));
			// The generator's copy is cleared only after the new key object has been built from
			// it.
			sharedKey.clearSensitiveData();
			SecureWipe.WIPER.wipe(yData);
			SecureWipe.WIPER.wipe(modulus);
			return sssSecretKey;
		}

		@Override
		void resetState() {
			// Base reset runs first, clearing random and wiping the generator. Clearing
			// initialized then forces a new SSSParameterSpec before the next key.
			super.resetState();
			initialized = false;
			keyThreshold = 0;
			SecureWipe.WIPER.wipe(secret);
			secret = null;
			SecureWipe.WIPER.wipe(xData);
			xData = null;
			digest = null;
		}
	}

	/**
	 * <p>
	 * Generates RC5 keys of up to 2040 bits.
	 * </p>
	 * 
	 *
	 */
	public static class Rc5KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for RC5.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public Rc5KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("RC5", 128, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			// Inclusive 0 to 2040, so a zero-bit request passes.
			if (keySize >= 0 && keySize <= 2040) {
				return keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}
	}

	/**
	 * <p>
	 * Generates RC4 keys up to 2048 bits in length.
	 * </p>
	 * 
	 *
	 */
	public static class Rc4KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for RC4.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public Rc4KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("RC4", 128, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			// Inclusive 1 to 2048 bits.
			if (keySize >= 1 && keySize <= 2048) {
				return keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}
	}

	/**
	 * <p>
	 * Generates RC2 keys of 128 bits.
	 * </p>
	 * 
	 *
	 */
	public static class Rc2KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for RC2.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public Rc2KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("RC2", 128, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			// Inclusive 1 to 1024 bits.
			if (keySize >= 1 && keySize <= 1024) {
				return keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}

		@Override
		public void engineInit(AlgorithmParameterSpec params,
				java.security.SecureRandom rand) 
						throws InvalidAlgorithmParameterException {
			// Effective key bits become the key size, so RC2ParameterSpec(64) yields a 64-bit key.
			// Unlike the base class, ResetParameterSpec is rejected here.
			if (params instanceof RC2ParameterSpec) {
				RC2ParameterSpec rcParams = (RC2ParameterSpec)params;
				engineInit(rcParams.getEffectiveKeyBits(), rand);
			} else {
				throw new InvalidAlgorithmParameterException(
					"RC2 initialization with " + params.getClass().getName() +
							" is not supported");
			}
		}
	}

	/**
	 * <p>
	 * Generates Poly1305 keys of 256 bits. The caller is required to provide 
	 * the nonce and key to specify the keystream.
	 * </p>
	 * 
	 *
	 */
	public static class Poly1305KeyGenerator extends SecretKeyGeneratorBase {

		/* Message */
		private final static String nonceKeyMessage =
				"Initialization with Poly1305ParameterSpec is required "
				+ "to specify the nonce and key.";
		
		private boolean initialized;
		
		/**
		 * <p>
		 * Instantiates a key generator object for Poly1305.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public Poly1305KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("Poly1305", 256, device, deviceTypes, null);
		}

		/**
		 * <p>
		 * Use the <code>engineInit(AlgorithmParameterSpec params,
		 * java.security.SecureRandom rand)</code> method instead.
		 * </p>
		 */
		@Override
		public void engineInit(java.security.SecureRandom rand) {
			// A nonce and key from Poly1305ParameterSpec are required, so initialization without a
			// spec is refused.
			throw new InvalidParameterException(nonceKeyMessage);
		}

		/**
		 * <p>
		 * Use the <code>engineInit(AlgorithmParameterSpec params,
		 * java.security.SecureRandom rand)</code> method instead.
		 * </p>
		 */
		@Override
		public void engineInit(int keySize, java.security.SecureRandom rand) 
				throws InvalidParameterException {
			throw new InvalidParameterException(nonceKeyMessage);
		}

		@Override
		public void engineInit(AlgorithmParameterSpec params,
				java.security.SecureRandom rand) 
						throws InvalidAlgorithmParameterException {
			if (params instanceof Poly1305ParameterSpec) {
				Poly1305ParameterSpec poly1305 = (Poly1305ParameterSpec) params;
				/*
				 * Set up for generation of a Poly1305 key, using the nonce and
				 * key present in the Poly1305ParameterSpec.
				 */
				AlgInputParams op = module.newAlgInputParams();
				// The spec's key is passed under the name "secret".
				op.set("nonce", poly1305.getNonce());
				op.set("secret", poly1305.getKey());
				try {
					keyGenerator.initialize(op);
				} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
					throw new InvalidAlgorithmParameterException(e.getMessage());
				}
				// Runs after the module accepted the nonce and key, and applies the fixed 256-bit
				// default.
				super.applyKeySize(keySize, rand);
				initialized = true;
			} else {
				throw new InvalidAlgorithmParameterException(
					"Poly1305 initialization with " +
					params.getClass().getName() + " is not supported");
			}
		}

		@Override
		public SecretKey engineGenerateKey() {
			// Same guard as SSS: the lazy engineInit(null) in the base class would throw.
			if (!initialized) {
				throw new SecurityException(
					"Poly1305 key generator has not been initialized.");
			}

			try {
				return super.engineGenerateKey();
			} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
				throw new SecurityException(e.getMessage());
			} catch (CryptoException e) {
				throw new SecurityException(e.getMessage());
			}
		}
	}

	/**
	 * <p>
	 * Generates CMAC keys of 128 bits.
	 * </p>
	 * 
	 *
	 */
	public static class CmacKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for CMAC keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public CmacKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("CMAC", 128, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-512 keys of 512 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha512KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-512 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha512KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 512, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-384 keys of 384 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha384KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-384 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha384KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 384, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-256 keys of 256 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha256KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-256 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha256KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 256, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-224 keys of 224 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha224KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-224 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha224KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 224, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-512 keys of 512 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha512AltKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-512 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha512AltKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 512, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-384 keys of 384 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha384AltKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-384 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha384AltKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 384, device, deviceTypes, null);
		}
	}
	
	/**
	 * <p>
	 * Generates HMAC SHA-256 keys of 256 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha256AltKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-256 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha256AltKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 256, device, deviceTypes, null);
		}
	}

	/**
	 * <p>
	 * Generates HMAC SHA-224 keys of 224 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha224AltKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-224 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public HmacSha224AltKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("HMAC", 224, device, deviceTypes, null);
		}
	}

	/**
	 * <p>
	 * Generates HMAC SHA-1 keys of 160 bits,
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha160ModuleKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for HMAC SHA-1 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 * @param module
		 */
		public HmacSha160ModuleKeyGenerator(FipsContext device, List<DeviceType> deviceTypes, CryptoModule module) {
			// With a module given, deviceTypes may be null.
			super("HMAC", 160, device, deviceTypes, module);
		}
	}

	/**
	 * <p>
	 * Generates HMAC keys of 128 bits.
	 * </p>
	 * 
	 *
	 */
	public static class HmacSha128ModuleKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for 128-bit HMAC keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 * @param module
		 */
		public HmacSha128ModuleKeyGenerator(FipsContext device, List<DeviceType> deviceTypes, CryptoModule module) {
			super("HMAC", 128, device, deviceTypes, module);
		}
	}

	/**
	 * <p>
	 * Generates DESX keys of 192 bits.
	 * </p>
	 * 
	 *
	 */
	public static class DesxKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for DESX keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public DesxKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("DESX", 192, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			//Key size must be 192 or 120 bits
			if (keySize == 192 || keySize == 120) {
				// 120 is accepted, but the stored size is always 192.
				return this.keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}
	}

	/**
	 * <p>
	 * Generates DES keys of 64 bits.
	 * </p>
	 * 
	 *
	 */
	public static class DesKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for DES keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public DesKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("DES", 64, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			//Key size must be 56 or 64 bits
			if (keySize == 56 || keySize == 64) {
				// 56 is accepted and mapped to 64.
				return this.keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}
	}

	/**
	 * <p>
	 * Generates ChaCha20 keys of 256 bits.
	 * </p>
	 * 
	 *
	 */
	public static class ChaCha20KeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for ChaCha20 keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public ChaCha20KeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("ChaCha20", 256, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			//Key size must be 256 bits
			if (keySize == 256) {
				return this.keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}
	}

	/**
	 * <p>
	 * Generates Triple DES keys of 56, 112, or 168 bits. Note that the DESede
	 * name is used for both Triple DES and Triple DES Two Key.
	 * </p>
	 * 
	 *
	 */
	public static class DesedeKeyGenerator extends SecretKeyGeneratorBase {

		/**
		 * <p>
		 * Instantiates a key generator object for DESede keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 */
		public DesedeKeyGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			super("DESede", 192, device, deviceTypes, null);
		}

		@Override
		int validateKeySize(int keySize) {
			//Key size must be 56, 112, or 168 bits
			switch(keySize) {
			case 56:
			case 64:
				// 56 or 64 map to 64, 112 or 128 map to 128, and 168 or 192 map to 192.
				return 64;
			case 112:
			case 128:
				return 128;
			case 168:
			case 192:
				return this.keySize;
			}
			throw new InvalidParameterException(keySizeMessage + " actual " + keySize);
		}
	}

	/**
	 * <p>
	 * Generates AES keys of 128, 192, 256 or 512 bits.
	 * </p>
	 * 
	 *
	 */
	public static class AesKeyGenerator extends SecretKeyGeneratorBase {
		
		/**
		 * <p>
		 * Instantiates a key generator object for AES keys.
		 * </p>
		 * @param device
		 * @param deviceTypes
		 * @param module
		 */
		public AesKeyGenerator(FipsContext device, List<DeviceType> deviceTypes, CryptoModule module) {
			super("AES", 128, device, deviceTypes, module);
		}

		@Override
		int validateKeySize(int keySize) {
			//Key size must be 128, 192, 256 or 512 bits
			if (keySize != 128 && keySize != 192 && keySize != 256 && keySize != 512) {
				throw new InvalidParameterException(keySizeMessage + 
						" expected 128,192,256 or 512; actual " + keySize);
			}
			// Returns the request unchanged. Only the default of 128 comes from the constructor.
			return keySize;
		}
	}
}
