/*
 * Adapts a module-side asymmetric cipher to the JCE CipherSpi contract for RSA-style ciphers.
 * Subclasses choose the Cipher and CryptoModule, translate parameters through toInputParams and
 * toParameterSpec, and may defer setup to prepare. engineInit turns the JCE key into a module key,
 * keeps that converted key in cachedKey and initializes the cipher. The update, doFinal, wrap and
 * unwrap methods then delegate to that cipher and rethrow its exceptions as the matching JCE ones.
 * releaseKeys wipes both the cipher and cachedKey, and an init with a ResetParameterSpec triggers
 * it.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractRsaCipher extends CipherSpi {

	static final String NULL_KEY_MESSAGE = "Invalid key, was null";
	private static final String INVALID_KEY_MESSAGE = "Invalid key.";

	final String algorithmName;
	final FipsContext moduleProvider;
	final List<DeviceType> moduleDescriptors;
	String padding;

	/**
	 * module and cipher stay null here unless the constructor finds a module; subclasses assign
	 * them, and the engine methods below read cipher directly.
	 */
	CryptoModule module;
	Cipher cipher;

	/**
	 * Module-side form of the last key given to engineInit, kept so it can be wiped on re-init or
	 * release.
	 */
	private Key cachedKey;

	public AbstractRsaCipher(String algName,
			FipsContext moduleProvider,
			List<DeviceType> moduleDescriptors) {
		this.moduleProvider = moduleProvider;
		this.algorithmName = algName;
		this.moduleDescriptors = moduleDescriptors;

		// With no descriptors the module stays null and a subclass has to supply one.
		if (this.moduleDescriptors != null)
			this.module = ModuleRegistry.getFirstAvailable(moduleProvider,
					moduleDescriptors);
	}

	/**
	 * Runs before the cipher is used in engineGetBlockSize and engineInit, so a subclass can
	 * create the cipher lazily.
	 */
	abstract void prepare();

	@Override
	protected int engineGetBlockSize() {
		prepare();

		return cipher.getBlockSize();
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	/**
	 * Does not call prepare, so the cipher must already exist; the size comes straight from the
	 * module cipher.
	 */
	public int engineGetOutputSize(int n) throws IllegalStateException {
		return cipher.getOutputSize(n);
	}

	@Override
	public void engineInit(int opmode,
			java.security.Key key,
			AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// The subclass turns the parameters into a spec, and null handling is left to its
		// toParameterSpec.
		engineInit(opmode, key, toParameterSpec(params), random);
	}

	@Override
	public void engineInit(int opmode, java.security.Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// A spec-less init passes a null spec, which subclasses map to their defaults; this
			// overload cannot throw the parameter exception, so a parameter error surfaces as
			// InvalidKeyException.
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	@Override
	public void engineInit(int opmode,
			java.security.Key key,
			AlgorithmParameterSpec spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		// A ResetParameterSpec is a release request rather than an init: the cipher and key are
		// wiped and nothing else is checked, not even a null key.
		if (spec instanceof ResetParameterSpec) {
			releaseKeys();
			return;
		}

		if (key == null)
			throw new InvalidKeyException(INVALID_KEY_MESSAGE);

		// The native cipher uses 1 to encrypt and 2 to decrypt.
		int proOpmode;
		// Any mode other than encrypt or wrap, including decrypt and unwrap, becomes 2.
		if (opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE)
			proOpmode = 1;
		else
			proOpmode = 2;
		try {
			com.rsa.crypto.SecureRandom salgSecureRandom=null;

			// Parameters are converted before prepare, so a bad spec fails before the cipher or
			// the random source are touched.
			AlgInputParams proParameterSpec = toInputParams(spec);
			prepare();

			// Only non-native modules get the JCE random wrapped; for a native module
			// salgSecureRandom stays null and the cipher receives null.
			if (!module.getDeviceType().equals(DeviceType.NATIVE.toString()))
				salgSecureRandom = JavaSecureRandomAdapter.wrap(random,moduleProvider);

			// The previous converted key is wiped before the new conversion overwrites cachedKey,
			// so repeated inits do not leave old key material behind.
			SecureWipe.INSTANCE.wipe(cachedKey);
			Key proKey = null;
			if (key instanceof PublicKey) {
				proKey = convertPublicKey((PublicKey) key);
				// The key check runs only when encrypting or wrapping; decrypting with a public
				// key skips it.
				if(proOpmode==1)
		      		CipherInitializer.checkKey(3 ,module,(com.rsa.crypto.PublicKey)proKey);
				// Only the public-key branch hands the random to setRandom, which does nothing
				// unless overridden.
				setRandom(salgSecureRandom);
			} else if (key instanceof PrivateKey) {
				proKey = convertPrivateKey((PrivateKey) key);
				
				if(proOpmode==1)
		      		CipherInitializer.checkKey(3 ,module,(com.rsa.crypto.PrivateKey)proKey);
			} else {
				throw new InvalidKeyException(INVALID_KEY_MESSAGE);
			}

			// Module exceptions from conversion, checking or init are rethrown below as their JCE
			// counterparts with the same message.
			cipher.init(proOpmode, proKey, proParameterSpec, salgSecureRandom);

		} catch (com.rsa.crypto.InvalidKeyException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}

	}

	protected void setRandom(com.rsa.crypto.SecureRandom salgSecureRandom) {
		// Does nothing by default.
	}

	protected abstract AlgorithmParameterSpec toParameterSpec(AlgorithmParameters params) throws InvalidAlgorithmParameterException;
	protected abstract AlgInputParams toInputParams(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException;

	@Override
	protected java.security.Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {

		// Decrypts the whole wrapped blob in one doFinal call, then rebuilds a key object through
		// the provider for this module; length or padding failures are reported as
		// InvalidKeyException.
		if (wrappedKey == null || wrappedKey.length == 0)
			throw new InvalidKeyException("Wrapped key is null.");

		byte[] unwrapped = null;
		try {
			unwrapped = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getMessage());
		}

		Provider javaProvider =  ProviderFactory.getProvider(moduleProvider, moduleDescriptors);

		if (wrappedKeyType == javax.crypto.Cipher.SECRET_KEY) {

			try {
				// For secret keys, a missing factory or a rejected spec falls back to a plain
				// SecretKeySpec holding the raw bytes.
				SecretKeyFactory factory = SecretKeyFactory.getInstance(wrappedKeyAlgorithm, javaProvider);
				return factory.generateSecret(new SecretKeySpec(unwrapped, wrappedKeyAlgorithm));
			} catch (NoSuchAlgorithmException e) {
				return new SecretKeySpec(unwrapped, wrappedKeyAlgorithm);
			} catch (InvalidKeySpecException e) {
				return new SecretKeySpec(unwrapped, wrappedKeyAlgorithm);
			}
		}

		KeyFactory asymKeyFactory = null;
		try {
			// Public keys are read as X.509 encodings and every other type as PKCS#8; a
			// NoSuchAlgorithmException from getInstance propagates unchanged, and a rejected
			// encoding is also reported as NoSuchAlgorithmException.
			asymKeyFactory = KeyFactory.getInstance(wrappedKeyAlgorithm, javaProvider);

			if (wrappedKeyType == javax.crypto.Cipher.PUBLIC_KEY)
				return asymKeyFactory.generatePublic(new X509EncodedKeySpec(unwrapped));
			else
				return asymKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(unwrapped));
		} catch (InvalidKeySpecException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}

	com.rsa.crypto.PublicKey convertPublicKey(PublicKey pubKey)
			throws InvalidKeyException {
		// A null result from toCryptoKey means the key is read from its NativePublicKeyHolder
		// instead, and the cast assumes that type.
		cachedKey =  AbstractKeyFactory.toCryptoKey(pubKey,getAlgorithmName(), module);
		if(cachedKey == null)
			return ((NativePublicKeyHolder) pubKey).getNativeKey();
		return (com.rsa.crypto.PublicKey)cachedKey;
	}

	com.rsa.crypto.PrivateKey convertPrivateKey(PrivateKey priKey)
			throws InvalidKeyException {
		cachedKey = AbstractKeyFactory.toCryptoKey(priKey,getAlgorithmName(), module);
		if(cachedKey == null)
			return ((NativePrivateKeyHolder) priKey).getNativeKey();
		return (com.rsa.crypto.PrivateKey)cachedKey;
	}

	@Override
	public abstract int engineGetKeySize(java.security.Key key) throws InvalidKeyException;

	abstract String getAlgorithmName();

	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) throws IllegalStateException {
		try {
			// The buffer is sized by getOutputSize and may be larger than what update writes, so
			// copyPrefix is given the count update reports.
			byte[] output = new byte[cipher.getOutputSize(inputLen)];

			int myWrittenBytes;
			myWrittenBytes = cipher.update(input, inputOffset, inputLen, output, 0);
			return ByteArrayUtil.copyPrefix(myWrittenBytes, output);

		} catch (CryptoException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalStateException {
		try {
			return cipher.update(input, inputOffset, inputLen, output, outputOffset);
		} catch (CryptoException e) {
			// update cannot declare the module exception, so failures become an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
		try {
			return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		} catch (com.rsa.crypto.IllegalBlockSizeException e) {
			throw new IllegalBlockSizeException(e.getMessage());
		} catch (com.rsa.crypto.BadPaddingException e) {
			throw new BadPaddingException(e.getMessage());
		}
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) throws IllegalBlockSizeException, BadPaddingException {
		// A result of -1 means the cipher rejects this input length, and it is reported before any
		// buffer is allocated.
		int outputLength = cipher.getOutputSize(inputLength);

		if (outputLength == -1)
			throw new IllegalBlockSizeException("Invalid input data length.");

		int written = 0;
		byte[] output = new byte[outputLength];
		try {
			written = cipher.doFinal(input, inputOffset, inputLength, output, 0);
			return ByteArrayUtil.copyPrefix(written, output);
		} catch (com.rsa.crypto.IllegalBlockSizeException e) {
			throw new IllegalBlockSizeException(e.getMessage());
		} catch (com.rsa.crypto.BadPaddingException e) {
			throw new BadPaddingException(e.getMessage());
		}
	}

	@Override
	public byte[] engineWrap(java.security.Key key) throws IllegalBlockSizeException, InvalidKeyException {

		if (key == null)
			throw new InvalidKeyException(NULL_KEY_MESSAGE);

		byte[] encoding = null;

		// Wrapping encrypts the key's encoded form, so a key with no encoding cannot be wrapped.
		encoding = key.getEncoded();

		if (encoding == null)
			throw new InvalidKeyException("Encoded key data is null.");

		try {
			// engineWrap cannot declare BadPaddingException, so a padding failure is reported as
			// IllegalBlockSizeException with a prefixed message.
			return engineDoFinal(encoding, 0, encoding.length);
		} catch (BadPaddingException e) {
			throw new IllegalBlockSizeException("The padding is invalid: " +
					e.getMessage());
		}
	}

	/**
	 * Wipes both the module cipher and the converted key; engineInit calls this when given a
	 * ResetParameterSpec.
	 */
	public void releaseKeys() {
		SecureWipe.INSTANCE.wipe(cipher);
		SecureWipe.INSTANCE.wipe(cachedKey);
	}
}
