/*
 * Checks one certificate against the CRLs of its issuer, gathered by findCrls from every
 * certificate store in the parameters. validate rejects a CRL whose nextUpdate is before the
 * validation date, then rejects one whose signature does not verify with the given key, and
 * otherwise consults its revocation list. The result is invalid as soon as an accepted CRL lists
 * the certificate. It is valid if at least one CRL was accepted, and otherwise invalid with the
 * reason recorded for the last rejected CRL.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Certificate Revocation List validator.
 */
public class CrlValidator {
	private static final String PATH_FAILED_MESSAGE = "CRL path validation failed.";
	private static final String OUTDATED_MESSAGE = "CRL was outdated.";
	private final X509V1ValidatorParameters parameters;
	private final Set<TrustAnchor> trustAnchors;
	/**
	 * Holds the reason from the most recently rejected CRL. Because it is a field, it keeps its
	 * value from earlier calls to validate.
	 */
	private String failureReason;

	CrlValidator(final X509V1ValidatorParameters params, final CertPath certPath, final TrustAnchor trustAnchor) {
		this.parameters = params;
		trustAnchors = new HashSet<>();
		trustAnchors.add(trustAnchor);
	}

	ValidationResult validate(final X509Certificate cert, final PublicKey publicKey)
			throws InvalidAlgorithmParameterException {
		final X509CRLSelector selector = new X509CRLSelector();
		try {
			selector.addIssuerName(cert.getIssuerX500Principal().getEncoded());
		} catch (final IOException e) {
			throw new Error(); // Note: should never occur.
		}

		// The CRLs are collected into a set, so a CRL returned by several stores is checked once.
		// A CertStoreException from any store aborts the whole check as an
		// InvalidAlgorithmParameterException.
		final Set<?> possibleCrls = findCrls(selector);

		if (possibleCrls.isEmpty()) {
			return new ValidationResult("No CRLs were found for certificate.");
		}

		boolean crlVerified = false;

		for (final X509CRL crl : (Set<X509CRL>) possibleCrls) {
			final Date validityCheck = crl.getNextUpdate();
			if (validityCheck != null) {
				// The validation date comes from the parameters and falls back to the current
				// time. A CRL without a nextUpdate is never treated as outdated.
				Date validity = parameters.getDate();
				if (validity == null) {
					validity = new Date(); // Default to system time, if option not set
				}
				if (validityCheck.before(validity)) {
					failureReason = OUTDATED_MESSAGE;
					continue;
				}
			}
			if (!verifyCrl(crl, publicKey)) {
				failureReason = PATH_FAILED_MESSAGE;
				continue;
			}
			// Revocation is only consulted after the signature check, so a CRL that fails
			// verification cannot mark the certificate revoked.
			if (crl.isRevoked(cert)) {
				return new ValidationResult("Certificate has been revoked.");
			}
			crlVerified = true;
		}
		if (crlVerified) {
			return new ValidationResult();
		} else {
			return new ValidationResult(failureReason);
		}
	}

	private Set<?> findCrls(final X509CRLSelector selector) throws InvalidAlgorithmParameterException {
		final Set<?> result = new HashSet<>();
		for (final CertStore store : parameters.getCertStores()) {
			try {
				final Collection<?> c = store.getCRLs(selector);
				((Set<Object>) result).addAll(c);
			} catch (final CertStoreException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		}
		return result;
	}

	private boolean verifyCrl(final X509CRL crl, final PublicKey key) {
		try {
			crl.verify(key);
			return true;
		} catch (final GeneralSecurityException e) {
			return false;
		}
	}

	class ValidationResult {
		final boolean valid;
		String message;

		ValidationResult() {
			valid = true;
		}

		ValidationResult(final String message) {
			valid = false;
			this.message = message;
		}
	}
}
