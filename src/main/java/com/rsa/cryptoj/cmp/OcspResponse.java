package com.rsa.cryptoj.cmp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * A container for the contents of an OCSP response. Allows access to the
 * certificate's revocation status.
 */
public class OcspResponse {
	/**
	 * All parsing happens in the constructor. Failures caught there set errorMessage and leave
	 * valid false, so callers must check isValid before anything else.
	 */
	private String errorMessage;
	private boolean valid;
	private byte[] responseSignature;
	private AlgorithmIdentifierParser signatureAlgorithm;
	private byte[] signature;
	private final List<X509Certificate> certificates = new ArrayList<>();
	private X500Principal responderName;
	private byte[] responderKeyHash;
	private final List<SingleResponse> singleResponses = new ArrayList<>();
	private byte[] responseNonce;
	private final FipsContext provider;
	private final List<DeviceType> certList;

	/**
	 * Creates an OCSP response for the specified set of bytes.
	 * 
	 * @param crypto  The crypto provider used
	 * @param devList device list used when reading certificates and verifying
	 *                signatures
	 * @param bytes   contents of the response
	 */
	public OcspResponse(final FipsContext crypto, final List<DeviceType> devList, final byte[] bytes) {
		provider = crypto;
		certList = devList;
		try {
			final ASN1Node rootNode = Asn1Builder.decode("OCSPResponse", bytes, 0);
			final int statusValue = ((EnumeratedValue) rootNode.get("responseStatus")).intValue();
			// Status 0 is successful. Any other status carries no responseBytes, so parsing stops
			// here.
			if (statusValue != 0) {
				errorMessage = "OCSP response status was not successful (" + statusValue + ")";
				return;
			}
			final ASN1Node responseBytes = rootNode.get("responseBytes");
			if (responseBytes == null) {
				errorMessage = "OCSP response did not not contain status information.";
				return;
			}
			final ASN1Node responseType = responseBytes.get("responseType");

			if (!responseType.equals(AlgorithmId.BASIC_RESPONSE.getOid())) {
				errorMessage = "Only basic OCSP responders are supported";
				return;
			}

			// The raw BasicOCSPResponse bytes are kept so the signed data can later be taken
			// exactly as received.
			final ByteBuffer buffer = ((BerOctetString) responseBytes.get("response")).toByteBuffer();
			final ASN1Node basicResponse = Asn1Builder.decode("BasicOCSPResponse", buffer);

			if (!parseResponseData(basicResponse.get("tbsResponseData"))) {
				return;
			}
			signatureAlgorithm = new AlgorithmIdentifierParser(basicResponse.get("signatureAlgorithm"));
			signature = ((BerBitString) basicResponse.get("signature")).getBytes();

			final ASN1Node certs = basicResponse.get("certs");
			final int numCerts = certs == null ? 0 : certs.size();

			// Rewinds to the start of BasicOCSPResponse, enters its SEQUENCE and captures
			// tbsResponseData as received. The signature covers these exact bytes, and re-encoding
			// the parsed node could change them and make verification fail.
			buffer.rewind();
			Asn1Builder.skipHeader(buffer);
			responseSignature = ((ASN1Certificate) Asn1Builder.decode(AsnUniversalType.ANY, buffer)).getEncoded();

			// Steps past signatureAlgorithm and signature. Any bytes left belong to the optional
			// certs field.
			Asn1Builder.nextElement(buffer);
			Asn1Builder.nextElement(buffer);
			if (buffer.remaining() > 0) {
				// Two headers are skipped, the explicit [0] tag and the SEQUENCE OF, leaving the
				// buffer at the first Certificate.
				Asn1Builder.skipHeader(buffer);
				Asn1Builder.skipHeader(buffer);
				for (int i = 0; i < numCerts; i++) {
					final ByteBuffer certObject = Asn1Builder.nextElement(buffer);
					try {
						// One unreadable certificate fails the whole response.
						certificates.add(CertificateCache.getCached(crypto, devList, certObject));
					} catch (final CertificateException e) {
						errorMessage = "Error reading certificates.";
						return;
					}
				}
			}
			valid = true;
		} catch (final AsnParseException e) {
			errorMessage = "Invalid OCSP response.";
		}
	}

	/**
	 * If available gets the name of the OCSP Responder that signed this response.
	 * 
	 * @return name of responder
	 */
	public X500Principal getResponderName() {
		return responderName;
	}

	List<X509Certificate> getCertificates() {
		return certificates;
	}

	private boolean parseResponseData(final ASN1Node tbsData) {
		// version is DEFAULT v1 (0), so an absent node also means v1.
		final ASN1Node versionNode = tbsData.get("version");
		if (versionNode != null) {
			final int version = ((AsnInteger) versionNode).intValue();
			if (version != 0) {
				errorMessage = "Only OCSP version 1 is supported.";
				return false;
			}
		}

		final ASN1Node id = tbsData.get("responderID");
		// ResponderID is a CHOICE of byName [1] or byKey [2]. Any tag other than 1 is read as
		// byKey.
		if (Asn1Builder.tagNumber(id.getTag().getId()) == 1) { // if byName
			// Create a name from encoded byte array of the name attribute.
			final ByteBuffer buffer = ByteBuffer.wrap(Asn1Builder.encode(id));
			Asn1Builder.skipHeader(buffer); // skip header
			final byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			responderName = new X500Principal(bytes);
		} else {
			responderKeyHash = ((BerOctetString) id).getValue();
		}

		final ASN1Node responses = tbsData.get("responses");
		// A single unsupported entry rejects the whole response.
		for (int i = 0; i < responses.size(); i++) {
			if (!parseSingleResponse(responses.get(i))) {
				return false;
			}
		}

		parseResponseExtensions(tbsData.get("responseExtensions"));
		return true;
	}

	private void parseResponseExtensions(final ASN1Node extensions) {
		if (extensions == null) {
			return;
		}
		// verifyNonce compares this value against the DER OCTET STRING encoding of the request
		// nonce.
		responseNonce = new ExtensionParser(extensions, 4).getExtension(AlgorithmId.NONCE_OID.toString());
	}

	boolean isResponderCertificate(final X509Certificate cert) {
		// byName compares subjects. byKey accepts a match from either key-hash computation.
		if (responderName != null)
			return responderName.equals(cert.getSubjectX500Principal());

		return Arrays.equals(responderKeyHash,
				OcspRequestParts.computeKeyHash(cert.getPublicKey(), false, provider, certList))
				|| Arrays.equals(responderKeyHash,
						OcspRequestParts.computeKeyHashDigest(cert.getPublicKey(), provider, certList));
	}

	/**
	 * Determines whether the responder of this response matches the given
	 * parameters.
	 * 
	 * @param params certificate, name or public key to compare with
	 * @return true if the responder matches
	 */
	boolean matchesResponder(final ValidationParameters params) {
		// A configured certificate takes precedence. With byName, only the name in params is
		// compared. Otherwise the public key in params is hashed.
		if (params.getCertificate() != null) {
			return isResponderCertificate(params.getCertificate());
		}
		// If we are using a name
		if (responderName != null) {
			return responderName.equals(params.getName());
		}
		return Arrays.equals(responderKeyHash,
				OcspRequestParts.computeKeyHash(params.getPublicKey(), false, provider, certList))
				|| Arrays.equals(responderKeyHash,
						OcspRequestParts.computeKeyHashDigest(params.getPublicKey(), provider, certList));
	}

	/**
	 * Accepts the issuer itself as the responder. It also accepts an embedded responder
	 * certificate whose issuer name equals the issuer's subject, that verifies under the issuer's
	 * key, and that carries the OCSP-signing extended key usage.
	 */
	boolean isAuthorizedSigner(final X509Certificate issuerCert) {
		// if this is one of our certificates, we already trust it.
		if (isResponderCertificate(issuerCert)) {
			return true;
		}

		final X509Certificate responderCert = findSignerCertificate();
		if (responderCert == null) {
			return false;
		}

		if (!responderCert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
			return false;
		}

		try {
			responderCert.verify(issuerCert.getPublicKey());
		} catch (final GeneralSecurityException e) {
			return false;
		}

		final List<String> extendedKeyUse;
		try {
			extendedKeyUse = responderCert.getExtendedKeyUsage();
		} catch (final CertificateParsingException e) {
			return false;
		}

		if (extendedKeyUse != null && extendedKeyUse.contains(AlgorithmId.OCSP_SIGNING_EKU.toString())) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first embedded certificate matching the ResponderID, or null if none match.
	 */
	X509Certificate findSignerCertificate() {
		for (final X509Certificate cert : getCertificates()) {
			if (isResponderCertificate(cert)) {
				return cert;
			}
		}
		return null;
	}

	/**
	 * Checks the nonce of the response against the nonce sent in the request.
	 * 
	 * @param requestNonce nonce sent in the request, or null if none was sent
	 * @return true if no nonce was expected or the nonces match
	 */
	boolean verifyNonce(final byte[] requestNonce) {
		// A response nonce without a request nonce is accepted. A request nonce without a response
		// nonce fails.
		if (requestNonce == null && responseNonce == null) {
			return true; // In basic case, not using nonce.
		} else if (requestNonce == null) { // expected not to use nonce.
			return true;
		} else if (responseNonce == null) { // not using nonce.
			return false;
		}

		// The request nonce is wrapped the same way as the stored value before comparing. For
		// example, 16 nonce bytes become 04 10 followed by those 16 bytes.
		final byte[] requestNonceEnc = Asn1Builder.encode(Asn1Builder.build(AsnUniversalType.OCTET_STRING, requestNonce));

		return Arrays.equals(responseNonce, requestNonceEnc);
	}

	private boolean parseSingleResponse(final ASN1Node resp) {
		final ASN1Node node = resp.get("certStatus");
		// CertStatus CHOICE tag: good [0], revoked [1], unknown [2].
		final int status = Asn1Builder.tagNumber(node.getTag().getId());
		final Date thisUpdate = ((AsnTime) resp.get("thisUpdate")).getDate();
		final Date nextUpdate;

		if (resp.get("nextUpdate") == null) {
			// Without nextUpdate, the window is thisUpdate plus the configured interval in
			// milliseconds, so parsed responses always have a nextUpdate. For example, 3600000
			// gives one hour.
			nextUpdate = new Date(thisUpdate.getTime() + RevocationConfig.getNextUpdateInterval());
		} else {
			nextUpdate = ((AsnTime) resp.get("nextUpdate")).getDate();
		}

		final SingleResponse singleResponse;

		if (status == 1) {
			final ASN1Node reasonNode = node.get("revocationReason");
			// An absent revocationReason becomes 0, which CRLReason defines as unspecified.
			final int reason = reasonNode == null ? 0 : ((EnumeratedValue) reasonNode).intValue();
			singleResponse = new SingleResponse(resp.get("certID"), ((AsnTime) node.get("revocationTime")).getDate(),
					reason, thisUpdate, nextUpdate, resp.get("singleExtensions"));
		} else {
			singleResponse = new SingleResponse(resp.get("certID"), thisUpdate, nextUpdate,
					status == 2, resp.get("singleExtensions"));
		}

		// Checked here so that getSingleResponse can recompute every CertID with a supported
		// digest.
		if (!AlgorithmLookup.isSupported(singleResponse.getHashAlgorithm().getAlgorithm())) {
			errorMessage = "OCSP response uses unsupported message digest algorithm.";
			return false;
		}

		singleResponses.add(singleResponse);
		return true;
	}

	/**
	 * Verifies the response signature. If the trustedKey is non-null, then it is
	 * used to verify the signature. If no key is provided, then the signature is
	 * verified with the embedded responder certificate.
	 * 
	 * @param trustedKey key of a trusted responder, or null to use the embedded
	 *                   responder certificate
	 * @return true only if the signature could be verified
	 */
	boolean verifySignature(final PublicKey trustedKey) {

		PublicKey pub = trustedKey;

		if (trustedKey == null) {
			// If one is not configured use other embedded ocsp signer certificate
			final X509Certificate certObj = findSignerCertificate();
			if (certObj == null) {
				return false;
			}
			pub = certObj.getPublicKey();
		}

		final String sigAlgId = signatureAlgorithm.getName();

		try {
			final Signature sig = EngineFactory.getSignature(sigAlgId, provider, certList);
			sig.initVerify(pub);
			// Verifies over the tbsResponseData bytes captured in the constructor, not a
			// re-encoding.
			sig.update(responseSignature);

			if (!sig.verify(signature)) {
				return false;
			}

			return true;
		} catch (final GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * Determines whether this is a valid OCSP response
	 * 
	 * @return true if it is valid, false otherwise
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Gets the response for the specified certificate.
	 * 
	 * @param cert
	 *            The certificate whose status is requested
	 * @param signerKey
	 *            public key used to compute the certificate ID
	 * 
	 * @return The response for the specified certificate, or null if none.
	 */
	public SingleResponse getSingleResponse(final X509Certificate cert, final PublicKey signerKey) throws InvalidAlgorithmParameterException {
		// Rebuilds the CertID of cert with each entry's own digest and compares whole DER
		// encodings. Algorithm parameters must therefore match byte for byte as well. signerKey
		// must be the issuer's key.
		for (final SingleResponse singleResponse : singleResponses) {
			final byte[] certId = OcspRequestParts.createRequest(provider, certList,
					singleResponse.getHashAlgorithm().getName(), cert, signerKey);
			if (Arrays.equals(certId, singleResponse.certHash)) {
				return singleResponse;
			}
		}
		return null;
	}

	/**
	 * certHash must be the full DER CertID, not a digest alone.
	 */
	public SingleResponse getSingleResponseByHash(final byte[] certHash) {
		for (final SingleResponse singleResponse : singleResponses) {
			if (Arrays.equals(certHash, singleResponse.certHash)) {
				return singleResponse;
			}
		}
		return null;
	}

	/**
	 * Gets the error message received from the OCSP Responder.
	 * 
	 * @return The error message text.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Contains the responses for a particular certificate.
	 */
	public class SingleResponse {
		/**
		 * certHash holds the DER of the whole CertID, not a digest.
		 */
		private final byte[] certHash;
		private final AlgorithmIdentifierParser hashAlgorithm;
		private final int status;
		private final Date thisUpdate;
		private Date nextUpdate;
		private Date revocationTime;
		/**
		 * -1 means no reason, which is the case for good and unknown entries.
		 */
		private int revocationReason = -1;

		/**
		 * Creates a single response for a GOOD or UNKNOWN response.
		 * 
		 * @param certId      cert hash for the corresponding certificate
		 * @param thisUpdate  first date revocation status is known good
		 * @param nextUpdate  last date that revocation status is known good
		 * @param unknown     true if status of cert is unknown
		 * @param extensions  extensions on revocation record
		 */
		public SingleResponse(final ASN1Node certId, final Date thisUpdate, final Date nextUpdate,
				final boolean unknown, final ASN1Node extensions) {
			certHash = Asn1Builder.encode(certId);
			hashAlgorithm = new AlgorithmIdentifierParser(certId.get("hashAlgorithm"));

			this.thisUpdate = (Date) thisUpdate.clone();
			if (nextUpdate != null) {
				this.nextUpdate = (Date) nextUpdate.clone();
			}

			// Status codes: 0 good, 1 revoked, 2 unknown, matching the CertStatus tags.
			this.status = unknown ? 2 : 0;

			parseSingleExtensions(extensions);
		}

		/**
		 * Creates a single response for a REVOKED response.
		 * 
		 * @param certId           cert hash for the corresponding certificate
		 * @param revocationTime   date certificate was revoked
		 * @param revocationReason reason given for the revocation
		 * @param thisUpdate       first date revocation status is known good
		 * @param nextUpdate       last date that revocation status is known good
		 * @param extensions       extensions on revocation record
		 */
		public SingleResponse(final ASN1Node certId, final Date revocationTime, final int revocationReason,
				final Date thisUpdate, final Date nextUpdate, final ASN1Node extensions) {
			certHash = Asn1Builder.encode(certId);
			hashAlgorithm = new AlgorithmIdentifierParser(certId.get("hashAlgorithm"));

			this.revocationTime = revocationTime;
			this.thisUpdate = (Date) thisUpdate.clone();

			if (nextUpdate != null) {
				this.nextUpdate = (Date) nextUpdate.clone();
			}

			status = 1;
			this.revocationReason = revocationReason;

			parseSingleExtensions(extensions);
		}

		@SuppressWarnings("unused")
		private void parseSingleExtensions(final ASN1Node extensions) {
			// Single extensions are not processed.
		}

		Date getThisUpdate() {
			return (Date) thisUpdate.clone();
		}

		Date getNextUpdate() {
			if (nextUpdate == null)
				return null;

			return (Date) nextUpdate.clone();
		}

		int getRevocationReason() {
			return revocationReason;
		}

		AlgorithmIdentifierParser getHashAlgorithm() {
			return hashAlgorithm;
		}

		Date getRevocationTime() {
			// Only valid for status 1. revocationTime is null otherwise.
			return (Date) revocationTime.clone();
		}

		/**
		 * Getter for the revocation status
		 * 
		 * @return 0 if good, 1 if revoked, 2 if unknown.
		 */
		public int getStatus() {
			return status;
		}
	}
}
