package com.rsa.cryptoj.cmp;

import com.rsa.crypto.MessageDigest;

import java.lang.reflect.Constructor;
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class computes the key material needed for a TLS connection. It uses
 * the master secret to generate the client and server MAC keys, write keys
 * and IVs, and returns them wrapped in a TlsKeyMaterialSpec object.
 * 
 */
public class TlsKeyMaterialGenerator extends KeyGeneratorSpi {

	/**
	 * The error message thrown if the generator is used before being
	 * initialized.
	 */
	private static final String INIT_ERROR_MESSAGE = "TlsKeyMaterialGenerator must be initialized using a TlsKeyMaterialParameterSpec.";

	/**
	 * The error message thrown if the provided key isn't in RAW format.
	 */
	private static final String RAW_FORMAT_ERROR = "Key format must be RAW.";

	/**
	 * The algorithm identifier for Mac operations.
	 */
	private static final String MAC_ALGORITHM = "Mac";

	/**
	 * Array representing the text "IV block".
	 */
	private static final byte[] IV_LABEL = "IV block".getBytes();

	/**
	 * Array representing the text "key expansion".
	 */
	private static final byte[] KEY_EXPANSION_LABEL = "key expansion".getBytes();

	/**
	 * Array representing the text "client write key".
	 */
	private static final byte[] CLIENT_WRITE_KEY_LABEL =
			"client write key".getBytes();

	/**
	 * Array representing the text "server write key".
	 */
	private static final byte[] SERVER_WRITE_KEY_LABEL =
			"server write key".getBytes();

	/**
	 * The context used in this generator.
	 */
	private final FipsContext context;

	/**
	 * The list of provider types used in this generator.
	 */
	private final List<DeviceType> providers;

	/**
	 * The generator parameters.
	 */
	private ld parameters;

	/**
	 * The protocol version.
	 */
	private int protocolVersion;

	/**
	 * Indicates whether this instance has been initialized.
	 */
	private boolean initialized;

	/**
	 * Constructor for the TlsKeyMaterial key generator taking the context and
	 * list of DeviceTypes supported by this generator.
	 * 
	 * @param context
	 *            The context.
	 * @param providers
	 *            The list of supported providers for this generator.
	 */
	public TlsKeyMaterialGenerator(final FipsContext context,
			final List<DeviceType> providers) {

		// Context and providers are passed on to every PRF and digest call; the generator creates
		// its digests anew on each generate call.
		this.context = context;
		this.providers = providers;
	}

	/**
	 * The initialization method which will throw an exception. Random is not
	 * supported by TlsKeyMaterialGenerator.
	 * 
	 * @param random
	 *            Discarded.
	 * @throws InvalidParameterException
	 *             Always thrown.
	 */
	@Override
	protected void engineInit(final SecureRandom random) {

		// This class must be initialized using a TlsKeyMaterialParameterSpec.
		throw new InvalidParameterException(INIT_ERROR_MESSAGE);
	}

	/**
	 * Initialization by key size is not supported.
	 * 
	 * @param keysize
	 *            Discarded.
	 * @param random
	 *            Discarded.
	 * @throws InvalidParameterException
	 *             Always thrown.
	 */
	@Override
	protected void engineInit(final int keysize,
			final SecureRandom random) {

		// This class must be initialized using a TlsKeyMaterialParameterSpec.
		throw new InvalidParameterException(INIT_ERROR_MESSAGE);
	}

	/**
	 * The initialization function. Takes the needed parameters, validates them,
	 * and if they are good, saves them for future use. Those parameters will be
	 * used in subsequent invocations of {@link #engineGenerateKey()}.
	 * 
	 * @param params
	 *            A set of TLS parameters needed to generate the keys.
	 * @param random
	 *            Discarded.
	 * @throws InvalidAlgorithmParameterException
	 *             Thrown if the parameters spec is an invalid class or if key's
	 *             encoding format is anything but "RAW".
	 */
	@Override
	protected void engineInit(final AlgorithmParameterSpec params,
			final SecureRandom random)
			throws InvalidAlgorithmParameterException {

		// A ResetParameterSpec returns before validation, leaving any earlier parameters, protocol
		// version and initialized flag as they were.
		if (params instanceof ResetParameterSpec) {
			// Reset parameters are ignored here.
			return;
		}

		// The parameters passed to this method should be a
		// TlsKeyMaterialParameterSpec. The
		// method validateAndLoadParameters will throw an
		// InvalidAlgorithmParameterException if they aren't.
		this.validateAndLoadParameters(params);

		// Set the protocol version as a combination of the major and minor
		// bytes.
		protocolVersion = parameters.getMajorVersion() << 8 | parameters.getMinorVersion();
		// Reached only after validateAndLoadParameters succeeded, so a failed init leaves the flag
		// unchanged. Example: major 3 and minor 1 give 0x0301 = 769, the threshold below for the
		// TLS PRF path.
		initialized = true;
	}

	/**
	 * Generates the keys for a TLS session using the parameters provided in
	 * the {@link #engineInit(AlgorithmParameterSpec, SecureRandom)} method.
	 * 
	 * @return A TLSKeyMaterial object representing all the needed key data for
	 *         a TLS session.
	 */
	@Override
	protected SecretKey engineGenerateKey() {

		// Throws an exception if this instance is not initialized.
		if (!initialized) {
			throw new IllegalStateException(INIT_ERROR_MESSAGE);
		}

		// All the information on how much data we need to generate is stored in
		// the parameters object. Store them in local variables for later
		// convenience and efficiency.
		final byte[] src = parameters.getMasterSecret().getEncoded();
		// The ld getters clone the randoms, so these arrays are private copies.
		final byte[] drb = parameters.getClientRandom();
		final byte[] srb = parameters.getServerRandom();

		// Initializing empty MAC keys, empty encryption keys and empty IV
		// specs.
		SecretKeySpec clientMac = null;
		SecretKeySpec serverMac = null;
		SecretKeySpec clientWriteKey = null;
		SecretKeySpec serverWriteKey = null;
		IvParameterSpec clientWriteIV = null;
		IvParameterSpec serverWriteIV = null;

		// All the information on how much data we need to generate is stored in
		// the parameters object. Store them in local variables for later
		// convenience and efficiency.
		final int macLen = parameters.getMacKeyLength();
		final int expCipherKeyLen = parameters.getExpandedCipherKeyLength();
		// A non-zero expanded key length marks an export cipher, whose write
		// keys and IVs are derived rather than read from the key block.
		final boolean export = (expCipherKeyLen != 0);
		final int cipherKeyLen = parameters.getCipherKeyLength();
		final int ivLen = parameters.getIvLength();
		// Key block size example: macLen 20, cipherKeyLen 16 and ivLen 16 give (20 + 16 + 16) * 2
		// = 104 bytes. An export suite with macLen 16 and cipherKeyLen 5 needs (16 + 5) * 2 = 42
		// bytes, since its IVs are not taken from the block.
		byte[] out;

		// Generate the dataLen key data; export ciphers take no IVs from it.
		final int dataLen = (macLen + cipherKeyLen + (export ? 0 : ivLen)) * 2;

		// Starting at the beginning of the key data, de-interleave each
		// segment of the key according to the design of the TLS algorithm.
		int k = 0;

		// TLS 1.0 and later
		if (protocolVersion >= 769) {

			// Key expansion seeds with the server random first, while the export derivation below
			// puts the client random first. Swapping either order changes every derived key.
			final byte[] seed = PrfCalculator.combineRandoms(srb, drb);

			// Calculate the PRF output for this version of TLS.
			out =
					PrfCalculator.computePrf(dataLen * 8, src, // Secret (master secret)
							KEY_EXPANSION_LABEL, // Label
							seed, // Seed
							protocolVersion, // Protocol version
							parameters.getPRFHashAlg(), context, providers);
		}
		// The SSL 3.0 algorithm.
		else {

			// SSL 3.0: each round yields one 16-byte block, MD5(master || SHA1(pad[i] || master ||
			// server random || client random)).
			final MessageDigest md5 =
					CipherFactory.createDigest("MD5", context,
							providers);
			final MessageDigest sha1 =
					CipherFactory.createDigest("SHA1", context,
							providers);

			// Example: 104 bytes take seven rounds; six digest straight into out at i << 4 (i *
			// 16), the seventh copies its first 8 bytes.
			out = new byte[dataLen];
			final byte[] shaDigest = new byte[20];

			// Calculate the needed number of hashes to generate the key.
			for (int remainder = dataLen, i = 0; remainder > 0; i++) {

				// For each hash block needed, first digest the SSL_PADS string.
				sha1.update(PrfCalculator.ssl3Pads[i], 0,
						PrfCalculator.ssl3Pads[i].length);
				// Then the master secret.
				sha1.update(src, 0, src.length);
				// Then the server random bytes.
				sha1.update(srb, 0, srb.length);
				// Then the client random bytes.
				sha1.update(drb, 0, drb.length);
				// Output the digest to generate the block for MD5.
				sha1.digest(shaDigest, 0);

				// To the MD5, update with the master secret
				md5.update(src, 0, src.length);
				// Then the digest from the sha1 block.
				md5.update(shaDigest, 0, shaDigest.length);
				// If the remaining length is longer than the length of an MD5
				// block then digest directly to the key block.
				if (remainder >= 16) {
					md5.digest(out, i << 4);
				}
				// Otherwise digest to a temporary block and copy what's needed
				// to the key block.
				else {
					// The last partial block reuses the 20-byte shaDigest buffer, which holds a
					// 16-byte MD5 output, so only remainder bytes reach out and nothing is written
					// past its end.
					md5.digest(shaDigest, 0);
					System.arraycopy(shaDigest, 0, out, (i << 4), remainder);
				}
				// Decrement the remaining length by the size of an MD5 block.
				remainder -= 16;
			}
		}

		// At this point "out" holds the concatenated key data segments. Loop
		// through it, using k as a read pointer, and deinterleaving the chunks.
		if (macLen != 0) {
			// The key block is read as client MAC, server MAC, client key, server key, client IV,
			// server IV, and k must advance in exactly this order. Reusing the mac buffer relies
			// on SecretKeySpec copying the bytes it is given.
			byte[] mac = new byte[macLen];
			System.arraycopy(out, k, mac, 0, macLen);
			k += macLen;
			clientMac = new SecretKeySpec(mac, MAC_ALGORITHM);
			System.arraycopy(out, k, mac, 0, macLen);
			k += macLen;
			serverMac = new SecretKeySpec(mac, MAC_ALGORITHM);
		}

		// If the selected cipher suite is MAC only then we're done
		if (cipherKeyLen == 0) {
			// With no cipher key only MAC keys are returned, both null when macLen is also 0; IV
			// bytes in the block are then ignored.
			return createSpecKey(clientMac, serverMac);
		}

		final String ca = parameters.getCipherAlgorithm();
		byte[] cipherKey = new byte[cipherKeyLen];

		System.arraycopy(out, k, cipherKey, 0, cipherKeyLen);
		k += cipherKeyLen;
		// For export suites these two values are not the final keys but the secrets for the
		// expansion below.
		byte[] serverWriteKeyAux = new byte[cipherKeyLen];
		System.arraycopy(out, k, serverWriteKeyAux, 0, cipherKeyLen);
		k += cipherKeyLen;

		// Buffer for the client and server IVs.
		final byte[] iv;
		if (!export) {
			clientWriteKey = new SecretKeySpec(cipherKey, ca);
			serverWriteKey = new SecretKeySpec(serverWriteKeyAux, ca);
			// Read the IVs from the key block.
			if (ivLen != 0) {
				// One buffer serves both IVs; IvParameterSpec copies it on construction.
				iv = new byte[ivLen];
				System.arraycopy(out, k, iv, 0, ivLen);
				k += ivLen;
				clientWriteIV = new IvParameterSpec(iv);
				System.arraycopy(out, k, iv, 0, ivLen);
				k += ivLen;
				serverWriteIV = new IvParameterSpec(iv);
			}
		}
		else {

			if (protocolVersion >= 769) {

				// Export expansion: each final key is PRF(short key, label, client random ||
				// server random), expCipherKeyLen bytes long.
				final byte[] seed = PrfCalculator.combineRandoms(drb, srb);

				// Client
				out =
						PrfCalculator.computePrf(expCipherKeyLen * 8, // Length
												// of the
												// output
								cipherKey, // Secret
								CLIENT_WRITE_KEY_LABEL, // Label
								seed, // Seed
								protocolVersion, // Protocol version
								parameters.getPRFHashAlg(), context, providers);
				clientWriteKey = new SecretKeySpec(out, ca);
				// Server
				out =
						PrfCalculator.computePrf(expCipherKeyLen * 8, // Length
												// of the
												// output
								serverWriteKeyAux, // Secret
								SERVER_WRITE_KEY_LABEL, // Label
								seed, // Seed
								protocolVersion, // Protocol version
								parameters.getPRFHashAlg(), context, providers);
				serverWriteKey = new SecretKeySpec(out, ca);

				// Generate the IV using the client and server random.
				if (ivLen != 0) {
					iv = new byte[ivLen];
					// The IV PRF takes an empty secret and asks for ivLen * 2 bytes, given in bits
					// as ivLen * 16. With ivLen 8 it yields 16 bytes, the first 8 for the client
					// and the next 8 for the server.
					out =
							PrfCalculator.computePrf(ivLen * 16, // Length of the
													// output
									new byte[0], // Secret
									IV_LABEL, // Label
									seed, // Seed
									protocolVersion, // Protocol version
									parameters.getPRFHashAlg(), context, providers);
					System.arraycopy(out, 0, iv, 0, ivLen);
					clientWriteIV = new IvParameterSpec(iv);
					System.arraycopy(out, ivLen, iv, 0, ivLen);
					serverWriteIV = new IvParameterSpec(iv);
				}
			}
			else {

				// SSL 3.0 export: the client key is MD5(key || client random || server random) and
				// the server key MD5(key || server random || client random), each cut to
				// expCipherKeyLen bytes. All copies come from one 16-byte digest, so
				// expCipherKeyLen or ivLen above 16 makes arraycopy throw.
				final MessageDigest md5 =
						CipherFactory.createDigest("MD5",
								context, providers);

				// Temporary read and write keys for use during computation.
				final byte[] expKey = new byte[expCipherKeyLen];

				// write key
				md5.update(cipherKey, 0, cipherKey.length);
				md5.update(drb, 0, drb.length);
				md5.update(srb, 0, srb.length);
				final byte[] digest = new byte[16];
				md5.digest(digest, 0);
				System.arraycopy(digest, 0, expKey, 0, expCipherKeyLen);
				clientWriteKey = new SecretKeySpec(expKey, ca);
				md5.update(serverWriteKeyAux, 0, serverWriteKeyAux.length);
				md5.update(srb, 0, srb.length);
				md5.update(drb, 0, drb.length);
				md5.digest(digest, 0);
				System.arraycopy(digest, 0, expKey, 0, expCipherKeyLen);
				serverWriteKey = new SecretKeySpec(expKey, ca);

				// Generate the IV using the client and server random.
				if (ivLen != 0) {
					iv = new byte[ivLen];
					// The IVs use no secret: MD5(client || server) for the client and MD5(server
					// || client) for the server, cut to ivLen bytes.
					md5.update(drb, 0, drb.length);
					md5.update(srb, 0, srb.length);
					md5.digest(digest, 0);
					System.arraycopy(digest, 0, iv, 0, ivLen);
					clientWriteIV = new IvParameterSpec(iv);
					md5.update(srb, 0, srb.length);
					md5.update(drb, 0, drb.length);
					md5.digest(digest, 0);
					System.arraycopy(digest, 0, iv, 0, ivLen);
					serverWriteIV = new IvParameterSpec(iv);
				}
			}
		}

		// Generate the key using the keys retrieved from out or
		// recalculated during export operations.
		return createSpecKeyWithIvs(clientMac, serverMac, clientWriteKey,
				clientWriteIV, serverWriteKey, serverWriteIV);
	}

	/**
	 * Returns the platform TlsKeyMaterialSpec, IBM or Sun as ByteArrayUtil.isIbm selects, else the
	 * com.rsa.jsafe class. If neither loads, an Error with the first lookup's message is thrown.
	 */
	private Class loadKeyMaterialSpecClass() {

		Class specClass = null;
		try {

			if(ByteArrayUtil.isIbm()){
				specClass = ByteArrayUtil.loadPlatformClass("ibm.security.internal.spec.TlsKeyMaterialSpec");
			}else{
				specClass = ByteArrayUtil.loadPlatformClass("sun.security.internal.spec.TlsKeyMaterialSpec");			
			}

		}
		catch (final ClassNotFoundException cnfe) {

			try {

				specClass =
						Class.forName("com.rsa.jsafe.provider.keygenerator.TlsKeyMaterialSpec");

			}
			catch (final ClassNotFoundException cnfe2) {

				throw new Error(cnfe.getMessage());
			}
		}

		return specClass;
	}

	/**
	 * Creates a TlsKeyMaterialSpec, using the spec class available at
	 * runtime, that holds only the given MAC keys.
	 * 
	 * @param mac
	 *            The client MAC key.
	 * @param mac2
	 *            The server MAC key.
	 * @return A SecretKey representing the given keys.
	 */
	@SuppressWarnings("unchecked")
	private SecretKey createSpecKey(final SecretKeySpec mac,
			final SecretKeySpec mac2) {

		// Looked up on every call; the class is not cached.
		final Class specClass = this.loadKeyMaterialSpecClass();

		// Construct a TlsKeyMaterialSpec with the provided keys.
		final Object tmks =
				AccessController.doPrivileged(new PrivilegedAction() {

					// Failures are returned as Error objects instead of thrown and rethrown after
					// doPrivileged. getConstructor finds only a public constructor taking
					// (SecretKey, SecretKey).
					@Override
					public Object run() {

						Class[] parms =
								new Class[] { SecretKey.class, SecretKey.class };

						Constructor c = null;
						try {

							c = specClass.getConstructor(parms);
						}
						catch (final NoSuchMethodException nsme) {

							return new Error(nsme.getMessage());
						}

						final Object args[] = { mac, mac2 };
						try {

							return c.newInstance(args);
						}
						catch (final InstantiationException ie) {

							return new Error(ie.getMessage());
						}
						catch (final IllegalAccessException iae) {

							return new Error(iae.getMessage());
						}
						catch (final InvocationTargetException ite) {

							return new Error(ite.getMessage());
						}
					}
				});

		if (tmks instanceof Error) {

			throw (Error) tmks;
		}

		return (SecretKey) tmks;
	}

	/**
	 * Creates a TlsKeyMaterialSpec, using the spec class available at
	 * runtime, that holds the given MAC keys, write keys and IVs.
	 * 
	 * @param mac
	 *            The client MAC key.
	 * @param mac2
	 *            The server MAC key.
	 * @param ck
	 *            The client encryption key.
	 * @param iv
	 *            The client encryption IV.
	 * @param ck2
	 *            The server encryption key.
	 * @param iv2
	 *            The server encryption IV.
	 * @return A SecretKey representing the given inputs.
	 */
	@SuppressWarnings("unchecked")
	private SecretKey createSpecKeyWithIvs(final SecretKeySpec mac,
			final SecretKeySpec mac2, final SecretKeySpec ck,
			final IvParameterSpec iv, final SecretKeySpec ck2,
			final IvParameterSpec iv2) {

		final Class specClass = this.loadKeyMaterialSpecClass();

		// Construct a TlsKeyMaterialSpec with the provided keys and IVs.
		final Object tmks =
				AccessController.doPrivileged(new PrivilegedAction() {

					@Override
					public Object run() {

						// The six-argument constructor must take client MAC, server MAC, client
						// key, client IV, server key, server IV in this order; args below mirrors
						// it.
						Class[] parms =
								new Class[] { SecretKey.class, SecretKey.class,
										SecretKey.class,
										IvParameterSpec.class, SecretKey.class,
										IvParameterSpec.class };

						Constructor c = null;
						try {

							c = specClass.getConstructor(parms);
						}
						catch (final NoSuchMethodException nsme) {

							return new Error(nsme.getMessage());
						}

						final Object args[] =
								{ mac, mac2, ck, iv, ck2, iv2 };
						try {

							return c.newInstance(args);
						}
						catch (final InstantiationException ie) {

							return new Error(ie.getMessage());
						}
						catch (final IllegalAccessException iae) {

							return new Error(iae.getMessage());
						}
						catch (final InvocationTargetException ite) {

							return new Error(ite.getMessage());
						}
					}
				});

		if (tmks instanceof Error) {

			throw (Error) tmks;
		}

		return (SecretKey) tmks;
	}

	/**
	 * Same lookup as for the key spec, with com.rsa.cryptoj.cmp.ld as the fallback. When nothing
	 * loads, init fails with InvalidAlgorithmParameterException rather than an Error.
	 */
	private Class loadParameterSpecClass()
			throws InvalidAlgorithmParameterException {

		Class specClass = null;

		try {

			if(ByteArrayUtil.isIbm()){
				specClass = ByteArrayUtil.loadPlatformClass("ibm.security.internal.spec.TlsKeyMaterialParameterSpec");
			}else{
				specClass = ByteArrayUtil.loadPlatformClass("sun.security.internal.spec.TlsKeyMaterialParameterSpec");			
			}

		}
		catch (final ClassNotFoundException cnfe) {

			try {

				specClass =
						Class.forName("com.rsa.cryptoj.cmp.ld");

			}
			catch (final ClassNotFoundException cnfe2) {

				// This class must be initialized using a
				// TlsKeyMaterialParameterSpec.
				throw new InvalidAlgorithmParameterException(
						INIT_ERROR_MESSAGE);
			}
		}

		return specClass;
	}

	/**
	 * This method determines if the given parameters spec is a valid instance
	 * of the platform's TlsKeyMaterialParameterSpec or of {@link ld}, and
	 * loads its values.
	 * 
	 * @param params
	 *            An instance of one of the versions of the
	 *            TlsKeyMaterialParameterSpec.
	 * @throws InvalidAlgorithmParameterException
	 *             Thrown if the key format is anything but "RAW" or if the
	 *             parameters spec is an improper class or one of its parameters
	 *             are null.
	 */
	@SuppressWarnings("unchecked")
	private void validateAndLoadParameters(final AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {

		// Only instances of the first class that loads are accepted.
		final Class specClass = this.loadParameterSpecClass();

		// This is the only type of parameters this class will accept.
		if (!specClass.isInstance(params)) {

			// This class must be initialized using a
			// TlsKeyMaterialParameterSpec.
			throw new InvalidAlgorithmParameterException(INIT_ERROR_MESSAGE);
		}

		final Object error =
				AccessController.doPrivileged(new PrivilegedAction() {

					@Override
					public Object run() {

						try {

							// Get the methods of the spec in order to invoke
							// them.
							final Method[] methods = specClass.getDeclaredMethods();

							// Call getMasterSecret() to obtain the secret.
							Method m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getMasterSecret")) {

									m = methods[i];
									break;
								}
							}

							// A missing required getter leaves m null, and invoke's
							// NullPointerException is caught below as an init failure, as is a
							// null Integer result. A null or non-RAW master secret is rejected
							// before any other getter runs.
							final SecretKey master =
									(SecretKey) m.invoke(params, (
											Object[]) null);

							// This generator only handles keys in RAW format.
							if (master == null
									|| !"RAW".equals(master.getFormat())) {

								// The key must be in RAW format.
								return new InvalidAlgorithmParameterException(
										RAW_FORMAT_ERROR);
							}

							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getMajorVersion")) {

									m = methods[i];
									break;
								}
							}
							final int mjv =
									((Integer) m.invoke(params, (Object[]) null)).intValue();
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getMinorVersion")) {

									m = methods[i];
									break;
								}
							}
							final int miv =
									((Integer) m.invoke(params, (Object[]) null)).intValue();
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getClientRandom")) {

									m = methods[i];
									break;
								}
							}
							final byte[] drb =
									(byte[]) m.invoke(params, (Object[]) null);
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getServerRandom")) {

									m = methods[i];
									break;
								}
							}
							final byte[] srb =
									(byte[]) m.invoke(params, (Object[]) null);
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getCipherAlgorithm")) {

									m = methods[i];
									break;
								}
							}
							final String ca =
									(String) m.invoke(params, (Object[]) null);
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getCipherKeyLength")) {

									m = methods[i];
									break;
								}
							}
							final int ck =
									((Integer) m.invoke(params, (Object[]) null)).intValue();
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getExpandedCipherKeyLength")) {

									m = methods[i];
									break;
								}
							}
							final int eck =
									((Integer) m.invoke(params, (Object[]) null)).intValue();
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getIvLength")) {

									m = methods[i];
									break;
								}
							}
							final int iv =
									((Integer) m.invoke(params, (Object[]) null)).intValue();
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getMacKeyLength")) {

									m = methods[i];
									break;
								}
							}
							final int mack =
									((Integer) m.invoke(params, (Object[]) null)).intValue();

							// The PRF hash name, hash length and block size are optional: without
							// getPRFHashAlg they stay null and 0, and the length and block size
							// are read only when it exists.
							String pprf = null;
							int pprfhl = 0;
							int pprfbs = 0;
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getPRFHashAlg")) {

									m = methods[i];
									break;
								}
							}
							if (m != null) {
								pprf =
										(String) m.invoke(params, (Object[]) null);
								m = null;
								for (int i = 0; i < methods.length; i++) {

									if (methods[i].getName().equals(
											"getPRFHashLength")) {

										m = methods[i];
										break;
									}
								}
								if (m != null) {
									pprfhl =
											((Integer) m.invoke(params,
													(Object[]) null)).intValue();
								}
								m = null;
								for (int i = 0; i < methods.length; i++) {

									if (methods[i].getName().equals(
											"getPRFBlockSize")) {

										m = methods[i];
										break;
									}
								}
								if (m != null) {
									pprfbs =
											((Integer) m.invoke(params,
													(Object[]) null)).intValue();
								}
							}
							// The cipher name is optional and stays null when the spec lacks
							// getCipherName.
							String ciphName = null;
							m = null;
							for (int i = 0; i < methods.length; i++) {

								if (methods[i].getName().equals(
										"getCipherName")) {

									m = methods[i];
									break;
								}
							}
							if (m != null) {
								ciphName =
										(String) m.invoke(params, (Object[]) null);
							}
							// Parameters are replaced only after every getter succeeded.
							// IllegalArgumentException from ld's checks is not caught and leaves
							// doPrivileged as is; a NullPointerException from ld becomes
							// InvalidAlgorithmParameterException.
							TlsKeyMaterialGenerator.this
									.setParameters(new ld(
											master, mjv, miv, drb, srb, ca,
											ck, eck, iv, mack, ciphName, pprf,
											pprfhl, pprfbs));
							return null;
						}
						catch (final IllegalAccessException iae) {

							// This class must be initialized using a
							// TlsKeyMaterialParameterSpec.
							return new InvalidAlgorithmParameterException(
									INIT_ERROR_MESSAGE);
						}
						catch (final InvocationTargetException ite) {

							// This class must be initialized using a
							// TlsKeyMaterialParameterSpec.
							return new InvalidAlgorithmParameterException(
									INIT_ERROR_MESSAGE);
						}
						catch (final NullPointerException npe) {

							// This class must be initialized using a
							// TlsKeyMaterialParameterSpec.
							return new InvalidAlgorithmParameterException(
									INIT_ERROR_MESSAGE);
						}
					}
				});

		// Null means success; any other value is the exception to throw.
		if (error != null) {

			// Throw the appropriate exception as supplied through error.
			throw (InvalidAlgorithmParameterException) error;
		}
	}

	/**
	 * Sets the generator parameters.
	 * 
	 * @param parameters
	 *            The new parameters.
	 */
	void setParameters(final ld parameters) {

		// Package-private so the privileged action can store the parameters it built.
		this.parameters = parameters;
	}
}
