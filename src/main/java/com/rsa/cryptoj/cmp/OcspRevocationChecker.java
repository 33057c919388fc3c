/*
 * Decides a certificate's revocation status from an OCSP response that is supplied in the options
 * rather than fetched. check parses the response, authenticates its signer, matches the nonce,
 * finds the entry for the certificate, checks that entry's time window against validationDate and
 * maps its status to a RevocationResult. Any failed step returns code 1 with a message, so code 1
 * covers both a revoked certificate and an unusable response; 0 means good and 2 means unknown.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jcp.OCSPWithResponseParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Revocation checker that uses OCSP to determine if a certificate is revoked.
 */
public class OcspRevocationChecker implements RevocationChecker {
	private final OCSPWithResponseParameters responderOptions;
	private final FipsContext provider;
	private final List<DeviceType> certList;

	/**
	 * Constructs a new OCSP revocation checker.
	 * 
	 * @param crypto  The crypto provider used
	 * @param devList device list used when reading the response
	 * @param options OCSP options and response
	 */
	public OcspRevocationChecker(final FipsContext crypto, final List<DeviceType> devList, final OCSPWithResponseParameters options) {
		provider = crypto;
		certList = devList;
		responderOptions = options;
	}

	/*
	 * Perform the validation of OCSP check for certificate revocation.
	 */
	@Override
	public RevocationResult check(final X509Certificate cert, final ValidationParameters params, final Date validationDate)
			throws InvalidAlgorithmParameterException {
		final OcspResponse response = new OcspResponse(provider, certList, responderOptions.getResponseBytes());

		if (!response.isValid()) {
			return new RevocationResult(1, response.getErrorMessage(), AlgorithmId.AIA_EXTENSION);
		}

		// When a trusted responder certificate is configured, the response's responder ID must
		// name it and its key must verify the signature. Otherwise the issuer certificate from
		// params must authorize the signer, and the signature is checked with the signer
		// certificate embedded in the response.
		if (responderOptions.getTrustedResponderCert() != null) {
			if (!response.isResponderCertificate(responderOptions.getTrustedResponderCert())) {
				return new RevocationResult(1,
						"ResponderID in response did not match responder certificate.", AlgorithmId.AIA_EXTENSION);
			}
			if (!response.verifySignature(responderOptions.getTrustedResponderCert().getPublicKey())) {
				return new RevocationResult(1, "Could not verify OCSP response.",
						AlgorithmId.AIA_EXTENSION);
			}
		} else {
			if (!response.isAuthorizedSigner(params.getCertificate())) {
				return new RevocationResult(1, "The responder certificate is not trusted.",
						AlgorithmId.AIA_EXTENSION);
			} else if (!response.verifySignature((PublicKey) null)) {
				return new RevocationResult(1, "Could not verify OCSP response.",
						AlgorithmId.AIA_EXTENSION);
			}
		}

		// When no nonce is expected, this check always passes. An expected nonce that the response
		// lacks fails, and otherwise the response value must equal the DER OCTET STRING encoding
		// of the expected nonce.
		if (!response.verifyNonce(responderOptions.getExpectedNonce())) {
			return new RevocationResult(1, "Incorrect nonce returned in response.",
					AlgorithmId.AIA_EXTENSION);
		}

		// Recomputes the certificate ID with each entry's own hash algorithm, using the issuer key
		// from params, and compares the encoded IDs.
		final OcspResponse.SingleResponse singleResponse = response.getSingleResponse(cert, params.getPublicKey());

		if (singleResponse == null) {
			return new RevocationResult(1,
					"OCSP Response did not contain the status for the certificate.", AlgorithmId.AIA_EXTENSION);
		}

		if (singleResponse.getThisUpdate().after(validationDate)) {
			return new RevocationResult(1,
					"Unreliable responder: thisUpdate was later than current time.", AlgorithmId.AIA_EXTENSION);
		}

		// For example, an entry with thisUpdate 10:00 and nextUpdate 14:00 is rejected here for a
		// validation date of 15:00.
		if (singleResponse.getNextUpdate() != null && singleResponse.getNextUpdate().before(validationDate)) {
			return new RevocationResult(1,
					"Unreliable responder: nextUpdate was earlier than current time.", AlgorithmId.AIA_EXTENSION);
		}

		switch (singleResponse.getStatus()) {
		case 0:
			return new RevocationResult(0, null, AlgorithmId.AIA_EXTENSION);
		case 1:
			// A revocation entry parsed without a reason carries reason 0, which is then looked up
			// in the ReasonNames map.
			return new RevocationResult(1,
					"Certificate revoked on " + singleResponse.getRevocationTime() + " for reason: "
							+ ReasonNames.getReasons().get(singleResponse.getRevocationReason()),
					AlgorithmId.AIA_EXTENSION);
		case 2:
			return new RevocationResult(2, "Certificate revocation status unknown: ",
					AlgorithmId.AIA_EXTENSION);
		default:
			return new RevocationResult(2, "Response contained invalid status.",
					AlgorithmId.AIA_EXTENSION);
		}
	}
}
