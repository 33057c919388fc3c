package com.rsa.cryptoj.cmp;

import java.io.UnsupportedEncodingException;
import java.security.ProviderException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class generates keys using the PRF function defined in the TLS
 * specification.
 * 
 */
public class TlsPrfKeyGenerator extends PrfKeyGenerator {

	/**
	 * Constructor for the TlsPrf key generator taking the context and list of
	 * DeviceTypes supported by this generator.
	 * 
	 * @param context
	 *            The context.
	 * @param providers
	 *            The list of supported providers for this generator.
	 */
	public TlsPrfKeyGenerator(final FipsContext context,
			final List<DeviceType> providers) {

		super(context, providers);
	}

	/**
	 * Generate a new key using the computePrf method and set of parameters given
	 * in the engineInit method.
	 * 
	 * @return The generated key.
	 */
	@Override
	protected SecretKey engineGenerateKey() {

		// Fail if the generator was not initialized.
		if (!initialized) {
			throw new IllegalStateException(
					"TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.");
		}

		// The output length is given in bytes but passed in bits, so 12 bytes become 96 bits. The
		// protocol version is fixed at 771 (TLS 1.2) whatever the parameters hold.
		try {

			// If one was provided, get the secret.
			// Otherwise, leave it null.
			byte[] secret = null;
			// Without a secret key, null is passed to computePrf as the secret.
			final SecretKey mKey = params.getSecret();
			if (mKey != null) {

				secret = mKey.getEncoded();
			}

			// Get the label from the initialization parameters.
			final byte[] label = params.getLabel().getBytes("UTF8");

			// Generate all the key data and return it.
			final byte[] out = PrfCalculator.computePrf(
					params.getOutputLength() * 8, // Length of the output
					secret, // Secret
					label, // Label
					params.getSeed(), // Seed
					771, // Protocol version (TLS 1.2)
					params.getPRFHashAlg(),
					provider, hashes);
			final SecretKey ret = new SecretKeySpec(out, "TlsPrf");
			return ret;
		}
		catch (final UnsupportedEncodingException ue) {

			// The only checked failure is the UTF8 label encoding, which surfaces as an unchecked
			// ProviderException.
			throw new ProviderException("Could not generate PRF.");
		}
	}
}
