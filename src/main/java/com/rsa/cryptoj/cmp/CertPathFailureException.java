package com.rsa.cryptoj.cmp;

import java.security.cert.CertPathValidatorException;

/**
 * Exception thrown when certificate path validation fails.
 */
public class CertPathFailureException extends CertPathValidatorException {

	/**
	 * Package-private, so only code in this package can raise this failure.
	 */
	CertPathFailureException(final String message) {
		super(message);
	}
}
