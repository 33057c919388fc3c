package com.rsa.cryptoj.cmp;

import com.rsa.jcp.OCSPResponderConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Class which assists in building an OCSPRequest to send to an OCSP Responder.
 */
public class OcspRequestBuilder {

	private static final String SIGNING_ERROR_MESSAGE = "Error signing OCSP request.";
	private static final int NONCE_LENGTH = 16;

	private final OCSPResponderConfig config;
	private final ASN1Node request;
	private final FipsContext provider;
	private byte[] nonce;
	private ASN1Node extensions;
	private final List<DeviceType> certList;

	/**
	 * Constructs a new request builder from a certificate to validate.
	 * 
	 * @param crypto  The crypto provider used
	 * @param devList device list used when creating the certificate ID and the
	 *                signature
	 * @param cert    certificate to validate
	 * @param caCert  public key of the issuer of cert
	 * @param config  OCSP responder configuration
	 * 
	 * @throws InvalidAlgorithmParameterException if there is an error constructing
	 *                                            the request
	 */
	public OcspRequestBuilder(final FipsContext crypto, final List<DeviceType> devList, final X509Certificate cert, final PublicKey caCert, final OCSPResponderConfig config)
			throws InvalidAlgorithmParameterException {
		// The CertID is built once, with the configured digest. encode() and getEncodedRequest()
		// both reuse it.
		provider = crypto;
		certList = devList;
		this.config = config;
		request = OcspRequestParts.buildCertId(config.getDigestAlgorithm(), crypto, certList, cert, caCert);
	}

	/**
	 * Constructs a new request builder from a certificate to validate and ASN.1
	 * encoded OCSP request extensions.
	 * 
	 * @param crypto     The crypto provider used
	 * @param devList    device list used when creating the certificate ID and the
	 *                   signature
	 * @param cert       certificate to validate
	 * @param caCert     public key of the issuer of cert
	 * @param config     OCSP responder configuration
	 * @param extensions ASN.1 DER encoded extensions
	 * 
	 * @throws InvalidAlgorithmParameterException if there is an error constructing
	 *                                            the request
	 */
	public OcspRequestBuilder(final FipsContext crypto, final List<DeviceType> devList, final X509Certificate cert, final PublicKey caCert, final OCSPResponderConfig config,
			final byte[] extensions) throws InvalidAlgorithmParameterException {
		this(crypto, devList, cert, caCert, config); // Create basic OCSP request

		// Supplied extensions replace the generated ones in buildTbsRequest, so no nonce is
		// generated for this request. Only a nonce found among them is exposed through getNonce.
		parseExtensions(extensions); // Store extensions.
	}

	private void parseExtensions(final byte[] encodedExtensions) {
		if (encodedExtensions == null)
			return;
		// The DER is decoded as Extensions and given the explicit [2] tag of the requestExtensions
		// field in TBSRequest.
		extensions = Asn1Builder.decode("Extensions", encodedExtensions, 0).explicitTag(Asn1Builder.contextTag(2));

		for (int i = 0; i < extensions.size(); i++) {
			final ASN1Node extension = extensions.get(i);
			// Only the first nonce extension is used. The stored value is the extnValue contents,
			// not re-wrapped.
			if (extension.get("extnID").equals(AlgorithmId.NONCE_OID.getOid())) {
				nonce = ((BerOctetString) extension.get("extnValue")).getValue();
				break;
			}
		}
	}

	/**
	 * Builds the actual OCSP request. Encodes and signs the request if configured
	 * to do so.
	 * 
	 * @return the OCSP request as a DER encoded byte array
	 * @throws CertPathValidatorException if there is an error constructing the
	 *                                    request
	 */

	public byte[] encode() throws CertPathValidatorException {
		// When no extensions were supplied and nonces are enabled, every call generates a fresh
		// nonce. getNonce must be read after the encode whose bytes are actually sent.
		final ASN1Node tbsRequest = buildTbsRequest();
		// The signature is computed over the DER of this same tbsRequest node. It is null when
		// signing is disabled, which leaves optionalSignature absent.
		final Object[] topLevel = new Object[] { tbsRequest, buildSignature(Asn1Builder.encode(tbsRequest)) };

		return Asn1Builder.encode(Asn1Builder.build("OCSPRequest", topLevel));
	}

	/**
	 * Gets the encoded certificate ID of this request.
	 * 
	 * @return encoded certificate ID
	 */
	public byte[] getEncodedRequest() {
		return Asn1Builder.encode(request);
	}

	/**
	 * Gets the nonce used in the request.
	 * 
	 * @return The nonce, or null if none is used.
	 */
	public byte[] getNonce() {
		return nonce;
	}

	/**
	 * 16 random bytes taken from the provider's SecureRandom.
	 */
	private void generateNonce() {
		nonce = new byte[NONCE_LENGTH];
		SecureRandomHolder.getRandom(provider).nextBytes(nonce);
	}

	private ASN1Node buildTbsRequest() {
		// Slots follow TBSRequest order: version (null, so the default), requestorName only when
		// signing, requestList, then requestExtensions.
		final Object[] encodableTbsRequest = new Object[] { null,
				config.isSigningEnabled() ? new Object[] { buildRequestorName() } : null, buildRequestList(),
				extensions != null ? extensions : buildRequestExtensions() };
		return Asn1Builder.build("TBSRequest", encodableTbsRequest);

	}

	/**
	 * Signing needs at least one extra certificate. The subject of the first one becomes the
	 * requestor name, wrapped as a directoryName [4] GeneralName.
	 */
	private ASN1Node buildRequestorName() {
		return Asn1Builder
				.decode("Name", config.getExtraCerts().get(0).getSubjectX500Principal().getEncoded(), 0)
				.explicitTag(Asn1Builder.contextTag(4));
	}

	private Object[] buildRequestExtensions() {
		// The acceptable-responses extension is always sent. The nonce extension precedes it only
		// when nonces are enabled.
		if (config.isNonceInUse()) {
			generateNonce();
			return new Object[] { OcspRequestParts.createNonceExtension(nonce),
					OcspRequestParts.createAcceptableResponsesExtension() };
		}
		return new Object[] { OcspRequestParts.createAcceptableResponsesExtension() };
	}

	private Object[] buildRequestList() {
		// A single Request holding this CertID, with no singleRequestExtensions.
		return new Object[] { new Object[] { request, null } };
	}

	private Object[] buildSignature(final byte[] tbsRequestData) throws CertPathValidatorException {
		final Object[] encodedSignature;
		if (config.isSigningEnabled()) {
			final byte[] sigValue;
			try {
				final Signature sig = EngineFactory.getSignature(config.getSigningAlgorithm(), provider, certList);
				sig.initSign(config.getSigningKey(), null);
				sig.update(tbsRequestData);
				sigValue = sig.sign();
			} catch (final NoSuchAlgorithmException e) {
				throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
			} catch (final SignatureException e) {
				throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
			} catch (final InvalidKeyException e) {
				throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
			}

			final AlgorithmId algoId = AlgorithmLookup.find(config.getSigningAlgorithm());

			// Signature fields are the algorithm identifier with absent parameters, the signature
			// value, and the extra certificates.
			encodedSignature = new Object[] { new Object[] { algoId.getOid(), null }, sigValue, buildExtraCerts() };
		} else {
			encodedSignature = null;
		}
		return encodedSignature;
	}

	private List<ASN1Node> buildExtraCerts() throws CertPathValidatorException {
		final List<ASN1Node> certs = new ArrayList<>();
		for (final X509Certificate extraCert : config.getExtraCerts()) {
			try {
				final byte[] extraCertData = extraCert.getEncoded();
				certs.add(Asn1Builder.decode("Certificate", extraCertData, 0));
			} catch (final CertificateEncodingException e) {
				// The cause is dropped, so only this fixed message reaches the caller.
				throw new CertPathValidatorException(
						"Could not construct OCSP request: error including extra certificates.");
			}
		}
		return certs;
	}
}
