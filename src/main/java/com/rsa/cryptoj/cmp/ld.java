package com.rsa.cryptoj.cmp;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This class holds all the parameters needed to generate the key material
 * for a TLS session.
 * 
 */
public class ld implements AlgorithmParameterSpec {

	// Member variable declarations.
	private SecretKey masterSecret;
	/**
	 * The randoms are cloned on the way in and out, so callers cannot change the stored arrays.
	 * The cipher name, PRF hash name, hash length and block size may be null or 0; only the four
	 * lengths checked in initialize are known to be non-negative.
	 */
	private int majorVersion;
	private int minorVersion;
	private byte[] clientRandom;
	private byte[] serverRandom;
	private String cipherAlgorithm;
	private int cipherKeyLength;
	private int ivLength;
	private int macKeyLength;
	private int expandedCipherKeyLength;
	private String prfHashAlg;
	private int prfHashLength;
	private int prfBlockSize;
	private String cipherName;

	/**
	 * Creates the parameters without a cipher name.
	 * 
	 * @param master
	 *            The master key.
	 * @param mj
	 *            The major version of TLS.
	 * @param mi
	 *            The minor version of TLS.
	 * @param drn
	 *            The client random byte array.
	 * @param srn
	 *            The server random byte array.
	 * @param ca2
	 *            The encryption algorithm to be used.
	 * @param ckl
	 *            The length in bytes of the encryption key.
	 * @param eckl
	 *            In ciphersuites where this value is non-zero, this is the
	 *            length in bytes to which the encryption key must be expanded.
	 * @param ivl
	 *            The length in bytes of the cipher's initialization vector.
	 * @param mkl
	 *            The length in bytes of the expected MAC key.
	 * @param ha
	 *            The PRF hash algorithm.
	 * @param ohl
	 *            The output hash length.
	 * @param bs
	 *            The block size.
	 */
	public ld(final SecretKey master, final int mj,
			final int mi, final byte[] drn, final byte[] srn,
			final String ca2, final int ckl, final int eckl, final int ivl, final int mkl,
			final String ha, final int ohl, final int bs) {

		// No cipher name is given, so getCipherName returns null.
		this.initialize(master, mj, mi, drn, srn, ca2, ckl, eckl, ivl, mkl,
				(String) null, ha, ohl, bs);
	}

	/**
	 * Creates the parameters with a cipher name.
	 * 
	 * @param master
	 *            The master key.
	 * @param mj
	 *            The major version of TLS.
	 * @param mi
	 *            The minor version of TLS.
	 * @param drn
	 *            The client random byte array.
	 * @param srn
	 *            The server random byte array.
	 * @param ca2
	 *            The encryption algorithm to be used.
	 * @param ckl
	 *            The length in bytes of the encryption key.
	 * @param eckl
	 *            In ciphersuites where this value is non-zero, this is the
	 *            length in bytes to which the encryption key must be expanded.
	 * @param ivl
	 *            The length in bytes of the cipher's initialization vector.
	 * @param mkl
	 *            The length in bytes of the expected MAC key.
	 * @param cn
	 *            The cipher name.
	 * @param ha
	 *            The PRF hash algorithm.
	 * @param ohl
	 *            The output hash length.
	 * @param bs
	 *            The block size.
	 */
	public ld(final SecretKey master, final int mj,
			final int mi, final byte[] drn, final byte[] srn,
			final String ca2, final int ckl, final int eckl, final int ivl, final int mkl,
			final String cn, final String ha, final int ohl, final int bs) {

		this.initialize(master, mj, mi, drn, srn, ca2, ckl, eckl, ivl, mkl, cn,
				ha, ohl, bs);
	}

	/**
	 * Checks whether the provided value is nonnegative.
	 * 
	 * @param value
	 *            The value to be tested.
	 * @return The value, if it is nonnegative.
	 */
	private static int requireNonNegative(final int value) {

		// Zero is allowed; the generator takes a zero MAC, cipher or IV length to mean that part
		// is absent, and a zero expanded length to mean a non-export suite.
		if (value < 0) {

			throw new IllegalArgumentException("Value must not be negative.");
		}

		return value;
	}

	/**
	 * Get the master secret key.
	 * 
	 * @return The master secret key.
	 */
	public SecretKey getMasterSecret() {

		return masterSecret;
	}

	/**
	 * Get the major version.
	 * 
	 * @return The major version.
	 */
	public int getMajorVersion() {

		return majorVersion;
	}

	/**
	 * Get the minor version.
	 * 
	 * @return The minor version.
	 */
	public int getMinorVersion() {

		return minorVersion;
	}

	/**
	 * Get the client random data.
	 * 
	 * @return The client random data.
	 */
	public byte[] getClientRandom() {

		return (byte[]) clientRandom.clone();
	}

	/**
	 * Get the server random data.
	 * 
	 * @return The server random data.
	 */
	public byte[] getServerRandom() {

		return (byte[]) serverRandom.clone();
	}

	/**
	 * Get the cipher algorithm.
	 * 
	 * @return The cipher algorithm.
	 */
	public String getCipherAlgorithm() {

		return cipherAlgorithm;
	}

	/**
	 * Get the cipher key length value.
	 * 
	 * @return The cipher key length value.
	 */
	public int getCipherKeyLength() {

		return cipherKeyLength;
	}

	/**
	 * Get the expanded cipher key length.
	 * 
	 * @return The expanded cipher key length.
	 */
	public int getExpandedCipherKeyLength() {

		return expandedCipherKeyLength;
	}

	/**
	 * Get the length of the IV used for this cipher.
	 * 
	 * @return The IV length for this cipher.
	 */
	public int getIvLength() {

		return ivLength;
	}

	/**
	 * Get the MAC key length for this cipher.
	 * 
	 * @return The MAC key length for this cipher.
	 */
	public int getMacKeyLength() {

		return macKeyLength;
	}

	/**
	 * Get the PRF hash algorithm being used.
	 * 
	 * @return The PRF hash algorithm being used.
	 */
	public String getPRFHashAlg() {

		return prfHashAlg;
	}

	/**
	 * Get the output hash length.
	 * 
	 * @return The output hash length.
	 */
	public int getPRFHashLength() {

		return prfHashLength;
	}

	/**
	 * Get the block size.
	 * 
	 * @return The block size.
	 */
	public int getPRFBlockSize() {

		return prfBlockSize;
	}

	/**
	 * Get the cipher name.
	 * 
	 * @return The cipher name.
	 */
	public String getCipherName() {

		return cipherName;
	}

	/**
	 * Initializes the object; called by all versions of the constructor.
	 * 
	 * @param master
	 *            The master key.
	 * @param mj
	 *            The major version of TLS.
	 * @param mi
	 *            The minor version of TLS.
	 * @param drn
	 *            The client random byte array.
	 * @param srn
	 *            The server random byte array.
	 * @param ca2
	 *            The encryption algorithm to be used.
	 * @param ckl
	 *            The length in bytes of the encryption key.
	 * @param eckl
	 *            In ciphersuites where this value is non-zero, this is the
	 *            length in bytes to which the encryption key must be expanded.
	 * @param ivl
	 *            The length in bytes of the cipher's initialization vector.
	 * @param mkl
	 *            The length in bytes of the expected MAC key.
	 * @param cn
	 *            The cipher name.
	 * @param ha
	 *            The PRF hash algorithm.
	 * @param ohl
	 *            The output hash length.
	 * @param bs
	 *            The block size.
	 */
	private void initialize(final SecretKey master, final int mj,
			final int mi, final byte[] drn, final byte[] srn,
			final String ca2, final int ckl, final int eckl, final int ivl, final int mkl,
			final String cn, final String ha, final int ohl, final int bs) {

		// Ensure a valid master secret key. This also ensures that master is
		// not
		// null.
		if (!master.getAlgorithm().equals("TlsMasterSecret")) {

			// The algorithm name must be exactly "TlsMasterSecret". A null master throws
			// NullPointerException here, before any field is set.
			throw new IllegalArgumentException("Not a TLS master secret.");
		}

		// Ensure a non-null cipher algorithm.
		if (ca2 == null) {
			// Only the cipher algorithm is required; the cipher name and PRF hash name may be
			// null.
			throw new NullPointerException();
		}

		// Initialize all the member variables and ensure validity of input
		// data.
		this.masterSecret = master;
		// Both version bytes pass through lf.checkVersion; the generator combines
		// them as major << 8 | minor.
		this.majorVersion = lf.checkVersion(mj);
		this.minorVersion = lf.checkVersion(mi);
		// Null randoms throw NullPointerException from clone; the constructor then throws, so a
		// partly filled object is never returned.
		this.clientRandom = (byte[]) drn.clone();
		this.serverRandom = (byte[]) srn.clone();
		this.cipherAlgorithm = ca2;
		// All lengths are in bytes.
		this.cipherKeyLength = requireNonNegative(ckl);
		this.expandedCipherKeyLength = requireNonNegative(eckl);
		this.ivLength = requireNonNegative(ivl);
		this.macKeyLength = requireNonNegative(mkl);
		this.cipherName = cn;
		// The PRF hash name, hash length and block size are stored without any check.
		this.prfHashAlg = ha;
		this.prfHashLength = ohl;
		this.prfBlockSize = bs;
	}
}
