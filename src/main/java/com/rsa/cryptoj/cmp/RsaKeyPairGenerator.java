package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;
import com.rsa.jsafe.provider.RSAGenParameterSpec;
import com.rsa.jsafe.security.spec.RSAKeyGenTestParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

/**
 * <p>
 * Class to generate a RSA Key Pair.
 * </p>
 *
 */
public class RsaKeyPairGenerator extends AbstractKeyPairGenerator {

	private final static int KEY_TYPE_DEFAULT = 0;
	private final static int KEY_TYPE_DEVICE = 1;
	/**
	 * Default public exponent, used when no spec supplies one.
	 */
	private final static BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537L);

	/**
	 * <p>
	 * Creates a RSA key pair generator.
	 * </p>
	 * @param device
	 * @param deviceTypes
     * @param module
	 */
	public RsaKeyPairGenerator(FipsContext device, List<DeviceType> deviceTypes, CryptoModule module) {
		super("RSA", device, deviceTypes, module);
	}

	@Override
	String algorithmName() {
		return "RSA";
	}

	/**
	 * For algorithm compliance testing, if a PrivateKey
	 * is generated, make its key components available through
	 * the CryptoJ object.
	 */
	@Override
	public KeyPair generateKeyPair() {
		// Not initialized, so default.
		if (!initialized) {
			// Unlike the base class, an uninitialized generator defaults to 2048 bits instead of
			// throwing.
			initialize(2048, null);
		}
		
		KeyPair kp = super.generateKeyPair();
		
		// Set the test results for the crypto test framework.
		PrivateKey pvt = 
				((NativePrivateKeyHolder)kp.getPrivate()).getNativeKey();
		// Only extended RSA keys expose components for the test result.
		if (pvt instanceof RSAPrivateKey.Ext) {
			CryptoJ.setX931TestResult(
					RsaKeyComponents.extractPrivateKeyComponents(
							(RSAPrivateKey.Ext)pvt));
		}
		
		return kp;
	}

	/*
	 * Converts the supported RSA parameter specs into module input
	 * parameters.
	 */
	@Override
	AlgorithmParams createParams(AlgorithmParameterSpec params) 
			throws InvalidAlgorithmParameterException {
		AlgInputParams op;
		int keyType;
		int keyBits;
		byte[] pubExp;
		byte[][] startValues = null;
		// Null spec means 2048 bits with exponent 65537.
		if (params == null) {
			// No key spec, use default key parameters
			keyBits = 2048;
			pubExp = ByteUtils.toBytes(PUBLIC_EXPONENT);
		} else if (params instanceof RSAGenParameterSpec) {
			RSAGenParameterSpec rsaKeyParams = (RSAGenParameterSpec)params;
			keyBits = rsaKeyParams.getModulusSize();
			pubExp = ByteUtils.toBytes(rsaKeyParams.getPublicExponent());
		} else if (params instanceof RSAKeyGenParameterSpec){
			RSAKeyGenParameterSpec keyParams = (RSAKeyGenParameterSpec)params;
			keyBits = keyParams.getKeysize();
			pubExp = ByteUtils.toBytes(keyParams.getPublicExponent());
		} else if (params instanceof RSAKeyGenTestParameterSpec){
			RSAKeyGenTestParameterSpec keyTestParams = (RSAKeyGenTestParameterSpec)params;
			keyBits = keyTestParams.getKeysize();
			pubExp = ByteUtils.toBytes(keyTestParams.getPublicExponent());
			// Start values are passed in this fixed order: Xp1, Xp2, Xp, Xq1, Xq2, Xq.
			startValues = new byte[][] {
				keyTestParams.getXp1(),
				keyTestParams.getXp2(),
				keyTestParams.getXp(),
				keyTestParams.getXq1(),
				keyTestParams.getXq2(),
				keyTestParams.getXq(),
			};
		} else {
			throw new InvalidAlgorithmParameterException(invalidParamsMessage);
		}
		
		try {
			// Rethrown as checked so spec-based initialize callers get
			// InvalidAlgorithmParameterException.
			checkKeySize(keyBits, device.isFipsMode());
		} catch (SecurityException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
		keyType = selectKeyType(keyBits);
		op = module.newAlgInputParams();
		op.set("keyType", keyType);
		op.set("keyBits", keyBits);
		op.set("pubExp", pubExp);
		if (startValues != null) {
			op.set("startVals", startValues);
		}
		return op;
	}

	@Override
	void checkKeySize(int keySize, boolean fipsMode) {
		// FIPS mode allows 2048 to 4096 bits, otherwise 256 to 4096. A 1024-bit request passes
		// only outside FIPS.
		int minKeyBits = fipsMode ? 2048: 256;
		if (keySize < minKeyBits || keySize > 4096) {
			throw new SecurityException(
					"RSA key size must be at least " + minKeyBits + 
					" bits and at most " + 4096 + " bits");
		}
	}

	/**
	 * Accepts every spec. Unknown spec types are rejected later by createParams.
	 */
	@Override
	void checkSpec(AlgorithmParameterSpec spec, boolean fips) throws InvalidParameterException {

	}
	
	@Override
	AlgorithmParams createParamsForSize(int keySize, SecureRandom random) {
        // No size check here, because initialize(int, ...) checks before calling this.
        int keyType = selectKeyType(keySize);
        byte[] pubExp = ByteUtils.toBytes(PUBLIC_EXPONENT);
        AlgInputParams op  = module.newAlgInputParams();
        op.set("keyType", keyType);
        op.set("keyBits", keySize);
        op.set("pubExp", pubExp);
        return op;
	}

    /**
     * Determines the key type. Keys shorter than 1024 bits outside FIPS
     * mode, and all keys on a module of device type DEVICE, get
     * KEY_TYPE_DEVICE. All others get KEY_TYPE_DEFAULT.
     *
     * @param keySize - the requested key size (in bits)
     * @return the key type.
     */
    private int selectKeyType(int keySize) {
        int keyType;
        // && binds tighter than ||. A 512-bit non-FIPS key is DEVICE, and any size on a DEVICE
        // module is DEVICE.
        if (keySize < 1024 && !device.isFipsMode()
                || module.getDeviceType().equals(DeviceType.DEVICE.toString())) {
            keyType = KEY_TYPE_DEVICE;
        } else {
            keyType = KEY_TYPE_DEFAULT;
        }
        return keyType;
    }

	/**
	 * <p>
	 * Class to generate a RSA Key Pair for the PKCS#11 device.
	 * </p>
	 *
	 */
	public static class Pkcs11RsaKeyPairGenerator extends RsaKeyPairGenerator {

		/* Messages */
		final private static String pkcs11NotReadyMessage =
				"PKCS11 is not initialized";

		/**
		 * <p>
		 * Creates a RSA key pair generator for the PKCS#11 device.
		 * @param device
		 * @param deviceTypes
		 * </p>
		 */
		public Pkcs11RsaKeyPairGenerator(FipsContext device, List<DeviceType> deviceTypes) {
			// Without a module, module and delegate stay null until a PKCS11KeyGenSpec opens one.
			super(device, null, null);
		}

		@Override
		public KeyPair generateKeyPair() {
			// No default initialization is possible here, because no module exists yet.
			if (!initialized) {
				throw new SecurityException(pkcs11NotReadyMessage);
			}
			return super.generateKeyPair();
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
				throws InvalidAlgorithmParameterException {
			if (params instanceof PKCS11CloseSessionParameterSpec) {
				/**
				 * Closing the session: pass it on to the underlying
				 * native module.
				 */
				CryptoModule base = module;
				// The checked wrapper is unwrapped to reach the underlying module.
				if (base instanceof CheckedCryptoModule) {
					base = ((CheckedCryptoModule)base).getDelegate();
				}
				if (base instanceof com.rsa.crypto.ncm.b) {
					((com.rsa.crypto.ncm.b) base).g();
				}

				// Closing a session leaves initialized unchanged.
				return;
			} 

			if (!(params instanceof PKCS11KeyGenSpec)) {
				throw new InvalidAlgorithmParameterException(invalidParamsMessage);
			}

			/**
			 * Open the module for the requested session and obtain
			 * a new generator from it.
			 */
			PKCS11KeyGenSpec pkcs11Spec = (PKCS11KeyGenSpec) params;
			// Every initialization opens a module and replaces both module and delegate.
			module = Pkcs11KeyUtil.openModule(device, pkcs11Spec.getSessionSpec());
			delegate = module.newKeyPairGenerator(getAlgorithm());

			AlgorithmParameterSpec subParams = pkcs11Spec.getKeySpec();
			int keyStrength = pkcs11Spec.getKeySize();
			if (subParams == null) {
				// No spec 
				super.initialize(Pkcs11KeyUtil.createKeyGenSpec(keyStrength,
						pkcs11Spec.getPrivateKeyAttributes(), 
						pkcs11Spec.getPublicKeyAttributes()), random);
			} else if (pkcs11Spec.getPrivateKeyAttributes() != null ||
					pkcs11Spec.getPublicKeyAttributes() != null) {
				// Key spec with attributes
				super.initialize(Pkcs11KeyUtil.createKeyGenSpec(keyStrength,
						pkcs11Spec.getPrivateKeyAttributes(), 
						pkcs11Spec.getPublicKeyAttributes()), random);
			} else {
				// A key spec and no attributes
				super.initialize(subParams, random);
			}
		}
	}
}
