/*
 * Implements the RSA cipher service on top of AbstractRsaCipher and adds concrete variants as
 * nested classes: OAEP with each digest, PKCS#1, PKCS#1 SSL padding, raw no-padding, padding
 * chosen by name, and a PKCS#11 session-bound PKCS#1 cipher. Most variants create their cipher in
 * the constructor through selectCipher, which uses a given module or asks CipherFactory to pick
 * one and records it. OAEP variants choose their cipher during engineInit, once the digest is
 * known. The base class accepts only ECB mode, no padding change, and keys whose modulus has 256
 * to 4096 bits.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.NativeCryptoModule;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RsaCipher extends AbstractRsaCipher {

	private static final String NOT_RSA_MESSAGE = "Not an RSA key.";

	public RsaCipher(String algName,
			FipsContext moduleProvider,
			List<DeviceType> moduleDescriptors,
			CryptoModule module) {
		super(algName, moduleProvider, moduleDescriptors);
		// This overwrites any module the base constructor picked, even with null; selectCipher
		// later fills a null module from the descriptors.
		this.module = module;
	}

	void selectCipher(String padAlg) {
		if (module != null)
			cipher = module.newAsymmetricCipher(padAlg);
		else if (moduleDescriptors != null) {
			// One-element array used as an out-parameter, so CipherFactory can report which module
			// it chose.
			CryptoModule m[] = new CryptoModule[1];
			cipher = CipherFactory.newAsymmetricCipher(
					padAlg, moduleProvider, moduleDescriptors, m);
			module = m[0];
		}
	}

	@Override
	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
		// The comparison is exact and case-sensitive, so only "ECB" is accepted.
		if (!mode.equals("ECB"))
			throw new NoSuchAlgorithmException("Wrong mode, was " + mode + ", expected ECB.");

	}

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// Implemented only in subclasses.
		throw new NoSuchPaddingException("Padding algorithm "+padding+"is not supported");
	}

	@Override
	public final int engineGetKeySize(Key key)
			throws InvalidKeyException {
		if (key == null)
			throw new InvalidKeyException(NULL_KEY_MESSAGE);

		if (key instanceof PlaceholderKey) {
			// Placeholder keys have no size to report.
			return 0;
		}

		if (!(key instanceof RSAKey))
			throw new InvalidKeyException(NOT_RSA_MESSAGE);
		if (((RSAKey)key).getModulus() == null)
			throw new InvalidKeyException(NULL_KEY_MESSAGE);

		// The bounds are inclusive: a 2048-bit modulus returns 2048, a 255-bit one fails the lower
		// check and a 4097-bit one fails the upper check.
		int n = ((RSAKey)key).getModulus().bitLength();
		if (n < 256)
			throw new InvalidKeyException("Invalid key size: " + n + ", " +
					"less than " + 256);
		else if (n > 4096)
			throw new InvalidKeyException("Invalid key size: " + n + ", " +
					"greater than " + 4096);
		return n;
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected AlgInputParams toInputParams(AlgorithmParameterSpec spec)
			throws InvalidAlgorithmParameterException {
		AlgInputParams ret = null;
		// When blinding is not used the result is null, and the cipher is initialized without
		// extra parameters.
		if (useBlinding()) {
			ret = module.newAlgInputParams();
			ret.set("blinding", 0);
		}

		return ret;
	}

	protected boolean useBlinding() {
		return FipsProperties.isBlindingDisabled();
	}

	@Override
	protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters spec)
			throws InvalidAlgorithmParameterException {
		return null;
	}

	String getAlgorithmName() {
		return "RSA";
	}

	/**
	 * No lazy setup is needed, because the cipher is created by constructors, by toInputParams or
	 * by engineInit overrides.
	 */
	void prepare() {
	}

	@Override
	protected int engineGetBlockSize() {
		// Unlike the base version it skips prepare and reads the current cipher directly.
		return cipher.getBlockSize();
	}

	public static class OaepSha512256Cipher extends OaepCipher {

		public OaepSha512256Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			// Each named OAEP variant differs only in its default digest; MGF1 always uses SHA-1,
			// and the label is the empty default.
			oaepSpec = new OAEPParameterSpec("SHA512-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepSha512224Cipher extends OaepCipher {

		public OaepSha512224Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			oaepSpec = new OAEPParameterSpec("SHA512-224", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepSha512Cipher extends OaepCipher {

		public OaepSha512Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			oaepSpec = new OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepSha384Cipher extends OaepCipher {

		public OaepSha384Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			oaepSpec = new OAEPParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepSha256Cipher extends OaepCipher {

		public OaepSha256Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepSha224Cipher extends OaepCipher {

		public OaepSha224Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			oaepSpec = new OAEPParameterSpec("SHA-224", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepSha1Cipher extends OaepCipher {

		public OaepSha1Cipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super(proOps, devNames);
			oaepSpec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
		}
	}

	public static class OaepCipher extends RsaCipher {

		/**
		 * Spec used when engineInit gets none; it is updated to the last accepted spec so
		 * engineGetParameters reports it.
		 */
		OAEPParameterSpec oaepSpec = OAEPParameterSpec.DEFAULT;

		public OaepCipher(FipsContext proOps,
				List<DeviceType> devNames) {
			// No cipher is selected here; toInputParams selects one once the digest names are
			// known, so the cipher exists only after engineInit.
			super("RSA/OAEP",
					proOps,
					devNames,
					null);
		}

		@Override
		protected AlgInputParams toInputParams(AlgorithmParameterSpec aspec)
				throws InvalidAlgorithmParameterException {
			if (aspec == null) aspec = oaepSpec;

			if (aspec instanceof OAEPParameterSpec) {
				OAEPParameterSpec oaepSpec = (OAEPParameterSpec)aspec;

				String oaepDigestAlg = oaepSpec.getDigestAlgorithm();
				// Digest names are mapped to the module's form: for example SHA-256 with MGF1
				// SHA-1 selects RSA/OAEP/SHA256/MGF1/SHA1.
				String proDigestAlg = toJavaDigestName(oaepDigestAlg);

				String oaepMGFAlg = oaepSpec.getMGFAlgorithm();

				if (!"MGF1".equals(oaepMGFAlg))
					throw new InvalidAlgorithmParameterException("Unsupported MGF: " + oaepMGFAlg);

				AlgorithmParameterSpec oaepMGFSpec = oaepSpec.getMGFParameters();
				if (!(oaepMGFSpec instanceof MGF1ParameterSpec)) {
					throw new InvalidAlgorithmParameterException("Excepted an MGF1ParameterSpec for the MGF parameters.");
				}
				MGF1ParameterSpec mgf1Spec = (MGF1ParameterSpec)oaepMGFSpec;
				String proOaepMGfDigest = toJavaDigestName(mgf1Spec.getDigestAlgorithm());

				PSource oaepPSource = oaepSpec.getPSource();
				// Only an explicit label is supported, and its bytes go to the module as
				// pSpecified.
				if (!(oaepPSource instanceof PSource.PSpecified)) {
					throw new InvalidAlgorithmParameterException("Unsupported PSource: " + oaepPSource.getAlgorithm());
				}

				byte[] oaepPSpecValue = ((PSource.PSpecified) oaepPSource).getValue();

				// The first call lets CipherFactory choose and store the module, and later calls
				// reuse that module.
				selectCipher(algorithmName + "/" +
						proDigestAlg + "/" +
						oaepMGFAlg + "/" +
						proOaepMGfDigest);

				AlgInputParams proOaepSpec = this.module.newAlgInputParams();
				proOaepSpec.set("pSpecified", oaepPSpecValue);

				// The spec is stored only after every check passes, so a rejected spec leaves the
				// previous default in place.
				this.oaepSpec = oaepSpec;
				return proOaepSpec;
			} else {
				throw new InvalidAlgorithmParameterException("Only OAEPParameterSpec is supported.");
			}
		}

		private String toJavaDigestName(String oaepName) {
			// Names outside these five, such as SHA512-224, pass through unchanged.
			if ("SHA-1".equals(oaepName)) return "SHA1";
			if ("SHA-224".equals(oaepName)) return "SHA224";
			if ("SHA-256".equals(oaepName)) return "SHA256";
			if ("SHA-384".equals(oaepName)) return "SHA384";
			if ("SHA-512".equals(oaepName)) return "SHA512";

			return oaepName;
		}

		@Override
		protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters params)
				throws InvalidAlgorithmParameterException {
			// Null parameters give a null spec, which toInputParams replaces with oaepSpec.
			if (params == null) return null;

			try {
				return params.getParameterSpec(OAEPParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		}

		@Override
		public AlgorithmParameters engineGetParameters() {
			Provider provider = ProviderFactory.getProvider(moduleProvider, moduleDescriptors);
			try {
				// Returns null instead of failing when the provider lacks OAEP parameters or
				// rejects the spec.
				AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP", provider);
				params.init(this.oaepSpec);
				return params;
			} catch ( NoSuchAlgorithmException | InvalidParameterSpecException e) {
				return null;
			}
		}
	}

	public static class Pkcs1SslCipher extends RsaCipher {
		public Pkcs1SslCipher(FipsContext proOps,
				List<DeviceType> devNames) {
			super("RSA/PKCS1BlockSSLPad",
					proOps, devNames, null);
			// Created eagerly from the fixed name, unlike the OAEP cipher.
			selectCipher(algorithmName);
		}
	}

	public static class NoPaddingMappedCipher extends RsaCipher {

		/**
		 * Maps JCE OAEP and PKCS1 padding names, with hyphens removed, to module padding strings;
		 * names not in the map pass through as they are.
		 */
		private Map<String, String> paddingMap;

		public NoPaddingMappedCipher(FipsContext proOps,
				List<DeviceType> devNames,
				CryptoModule cmm) {
			super("RSA/NoPad", proOps, devNames, cmm);
			paddingMap = new HashMap<String, String>();
			paddingMap.put("OAEPWithSHA1AndMGF1Padding", "OAEP/SHA1/MGF1/SHA1");
			paddingMap.put("OAEPWithSHA224AndMGF1Padding", "OAEP/SHA224/MGF1/SHA1");
			paddingMap.put("OAEPWithSHA256AndMGF1Padding", "OAEP/SHA256/MGF1/SHA1");
			paddingMap.put("OAEPWithSHA384AndMGF1Padding", "OAEP/SHA384/MGF1/SHA1");

			paddingMap.put("OAEPWithSHA512224AndMGF1Padding", "OAEP/SHA512-224/MGF1/SHA1");
			paddingMap.put("OAEPWithSHA512256AndMGF1Padding", "OAEP/SHA512-256/MGF1/SHA1");
			paddingMap.put("OAEPWithSHA512AndMGF1Padding", "OAEP/SHA512/MGF1/SHA1");

			paddingMap.put("PKCS1Padding", "PKCS1Padding");

			// Starts as raw RSA until engineSetPadding swaps in a padded cipher.
			selectCipher(algorithmName);
		}

		@Override
		public void engineSetPadding(String padding) throws NoSuchPaddingException {
			// Example: OAEPWithSHA-256AndMGF1Padding becomes OAEPWithSHA256AndMGF1Padding, which
			// maps to RSA/OAEP/SHA256/MGF1/SHA1. The normalized name is stored even if creating
			// the cipher then fails.
			this.padding = normalizePadding(padding);
			try {
				this.cipher = this.module.newAsymmetricCipher("RSA/" + mapPadding(this.padding));
			} catch (Exception e) {
				// Any failure creating the cipher, including an unknown name, is reported as
				// NoSuchPaddingException, and the previous cipher stays in place.
				throw new NoSuchPaddingException("Padding mode " + padding + " is not supported.");
			}
		}

		private String normalizePadding(String jvmName) {
			return jvmName.replaceAll("-", "");
		}

		private String mapPadding(String proName) {
			String rval = paddingMap.get(proName);
			if (rval == null) rval = proName;

			return rval;
		}
	}

	public static class NoPaddingCipher extends RsaCipher {
		public NoPaddingCipher(FipsContext proOps,
				List<DeviceType> devNames,
				CryptoModule cmm) {
			super("RSA/NoPad", proOps, devNames, cmm);
			// Raw RSA with no padding, selected at construction.
			selectCipher(algorithmName);
		}
	}

	public static class Pkcs11Pkcs1Cipher extends RsaCipher {

		public Pkcs11Pkcs1Cipher(
				FipsContext proOps,
				List<DeviceType> devNames) {
			// Passes neither descriptors nor a module, so no cipher exists until engineInit opens
			// a module from the session spec; devNames is not used.
			super("RSA/PKCS1", proOps, null, null);
		}

		// Override engineInit to grab a new module.
		@Override
		public void engineInit(int opmode,
				Key key,
				AlgorithmParameterSpec spec,
				SecureRandom random) throws InvalidKeyException,
				InvalidAlgorithmParameterException {

			// A close-session spec only releases the session and leaves the cipher uninitialized.
			// Any other spec but PKCS11SessionParameterSpec is rejected, null included, so the
			// base three-argument init fails here with InvalidKeyException.
			if (spec instanceof PKCS11CloseSessionParameterSpec)  {
				CryptoModule mod = module;
				// Guard against Checked Module,
				if (mod instanceof CheckedCryptoModule) {
					mod = ((CheckedCryptoModule)module).getDelegate();
				}
				// Only a NativeCryptoModule, reached directly or as the delegate, has its session
				// closed; other modules are left alone.
				if (mod instanceof NativeCryptoModule) {
					NativeCryptoModule cmm = ((NativeCryptoModule)mod);
					cmm.closeSession();
				}
				return;
			} else if (!(spec instanceof PKCS11SessionParameterSpec))
				throw new InvalidAlgorithmParameterException("spec needs to be of class PKCS11SessionParameterSpec.");

			// Only a PKCS11SessionParameterSpec reaches this point, so a fresh module is opened
			// from the spec.
			module = Pkcs11KeyUtil.openModule(moduleProvider,
					(PKCS11SessionParameterSpec)spec);

			// The session spec is used up here; the base init gets null, which
			// RsaCipher.toInputParams ignores except for blinding.
			cipher = module.newAsymmetricCipher(algorithmName);

			super.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
	}

	public static class Pkcs1Cipher extends RsaCipher {

		public Pkcs1Cipher(FipsContext proOps,
				List<DeviceType> devName,
				CryptoModule cm) {
			super("RSA/PKCS1",
					proOps,
					devName,
					cm);
			// Created at construction; with a null module, CipherFactory picks one from the
			// descriptors.
			selectCipher(algorithmName);
		}
	}
}
