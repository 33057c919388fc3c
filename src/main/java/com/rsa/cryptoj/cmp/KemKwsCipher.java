/*
 * Specializes the RSA cipher for KEMKWS key transport with an SSKDF step, in three key-wrap
 * variants that differ only in the algorithm string and in how they accept a key-wrap cipher spec.
 * The constructor selects the module cipher from the full algorithm name. toInputParams turns a
 * KEMKWSParameterSpec, or the default, into module input parameters and delegates the wrap part to
 * setKeyWrapParams. Mode setting is refused, and AAD is passed through to the module cipher.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.KEMKWSParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class KemKwsCipher extends RsaCipher {

	public KemKwsCipher(String alg,
			FipsContext proOps,
			List<DeviceType> devNames,
			CryptoModule module) {
		super(alg, proOps, devNames, module);
		// Each variant passes a null module, so when descriptors are given, selectCipher picks
		// both the module and the cipher through CipherFactory.
		selectCipher(algorithmName);
		kemSpec = KEMKWSParameterSpec.DEFAULT;
	}

	/**
	 * Default spec for an engineInit with no spec; toInputParams reads it but never replaces it.
	 */
	KEMKWSParameterSpec kemSpec;

	@Override
	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("Mode not supported");
	}

	@Override
	protected void engineUpdateAAD(byte[] aad, int offset, int len) {
		try {
			cipher.updateAAD(aad, offset, len);
		} catch (CryptoException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected AlgInputParams toInputParams(AlgorithmParameterSpec aspec) throws InvalidAlgorithmParameterException {
		if (aspec == null) aspec = kemSpec;

		if (!(aspec instanceof KEMKWSParameterSpec)) {
			throw new InvalidAlgorithmParameterException("Expected KEMKWSParameterSpec");
		}

		KEMKWSParameterSpec kemSpec = (KEMKWSParameterSpec)aspec;

		// keyBits and info come from the spec; the wrap-cipher part is left to the subclass, which
		// may add entries or reject the spec.
		AlgInputParams pro =  module.newAlgInputParams();
		pro.set("keyBits", kemSpec.getKeyWrapKeyLength());
		pro.set("info", kemSpec.getOtherInfo());

		setKeyWrapParams(pro, kemSpec.getKeyWrapCipherSpec());

		// blinding is set to 0 whenever useBlinding reports true.
		if (useBlinding()) {
			pro.set("blinding", 0);
		}

		return pro;
	}

	protected abstract void setKeyWrapParams(AlgInputParams pro, AlgorithmParameterSpec keyWrapCipherSpec)
			throws InvalidAlgorithmParameterException;


	public static class KemKwsAesKwpCipher extends KemKwsCipher {

		public KemKwsAesKwpCipher(String kdfAlg,
				FipsContext proOps,
				List<DeviceType> devNames) {
			super("RSA/KEMKWS/SSKDF/" + kdfAlg + "/AESKeyWrapRFC5649",
					proOps,
					devNames,
					null);
		}

		@Override
		protected void setKeyWrapParams(AlgInputParams pro,
				AlgorithmParameterSpec keyWrapSpec)
				throws InvalidAlgorithmParameterException {
			// AES-KWP takes no extra wrap parameters, so only a null wrap spec passes.
			if (keyWrapSpec != null)
				throw new InvalidAlgorithmParameterException("KEMKWSParameterSpec.getKeyWrapCipherSpec() should return null for RSA-KEM-KWS/AES-KWP cipher");
		}	

	}

	public static class KemKwsAesKwCipher extends KemKwsCipher {

		public KemKwsAesKwCipher(String kdfAlg,
				FipsContext proOps,
				List<DeviceType> devNames) {
			super("RSA/KEMKWS/SSKDF/" + kdfAlg + "/AESKeyWrapRFC3394",
					proOps,
					devNames,
					null);
		}

		@Override
		protected void setKeyWrapParams(AlgInputParams pro,
				AlgorithmParameterSpec keyWrapSpec)
				throws InvalidAlgorithmParameterException {
			// AES-KW likewise accepts only a null wrap spec.
			if (keyWrapSpec != null)
				throw new InvalidAlgorithmParameterException("KEMKWSParameterSpec.getKeyWrapCipherSpec() should return null for RSA-KEM-KWS/AES-KW cipher");
		}		
	}

	public static class KemKwsCcmCipher extends KemKwsCipher {

		public KemKwsCcmCipher(String kdfAlg,
				FipsContext proOps,
				List<DeviceType> devNames) {
			super("RSA/KEMKWS/SSKDF/" + kdfAlg + "/AES/CCM/NoPad",
					proOps,
					devNames,
					null);
		}

		@Override
		protected void setKeyWrapParams(AlgInputParams pro,
				AlgorithmParameterSpec keyWrapSpec)
				throws InvalidAlgorithmParameterException {
			// A null wrap spec adds nothing and leaves the CCM settings to the module; otherwise
			// the four CCM values are copied from the spec.
			if (keyWrapSpec == null) return;

			if (!(keyWrapSpec instanceof CCMParameterSpec)) {
				throw new InvalidAlgorithmParameterException("Expected getKeyWrapCipherSpec to be CCMParameterSpec");
			}

			CCMParameterSpec ccmSpec = (CCMParameterSpec)keyWrapSpec;

			pro.set("macLen", ccmSpec.getMacLength());
			pro.set("nonce", ccmSpec.getNonce());
			pro.set("authDataLen", ccmSpec.getAssociatedDataLength());
			pro.set("payloadLen", ccmSpec.getPayloadLength());

		}		
	}
}
