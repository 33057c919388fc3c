package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyAgreeRecipientInfo;
import com.rsa.jsafe.cms.KeyContainer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * The RecipientInfo creation/encode/decode class that implements KeyAgreeRecipientInfo.
 */
public class KeyAgreeRecipientInfoImpl implements RecipientInfo, KeyAgreeRecipientInfo {
	
	/*
	 * The key size for AES 128 bits.
	 */
	private static final int KEY_SIZE_128 = 16;
	
	/*
	 * The key size for AES 256 bits.
	 */
	private static final int KEY_SIZE_256 = 32;
	
	/*
	 * The key size for AES 192 bits.
	 */
	private static final int KEY_SIZE_192 = 24;

	/*
	 *  The key size for RC2.
	 */
	private static final int KEY_SIZE_RC2 = KEY_SIZE_128;
	
    private byte[] origSubjectKeyIdentifier;
    private X500Principal origIssuer;
    private BigInteger origSerialNumber;
	private PrivateKey originatorPrivateKey;
	private PublicKey originatorPublicKey;
	private byte[] originatorPoint; // a bare EC point (RFC 5753), read with the recipient key's curve
	private PublicKey recipientPublicKey;
    private X500Principal recipientIssuer; // recipients issuer name
    private BigInteger recipientSerialNumber; // recipients serial number
	private AlgorithmId keyAgreementOid;
	private FipsContext cryptoContext;
	private byte[] sharedSecret;
	private String keyWrapName;
	private AlgorithmId keyWrapOid;
	private RecipientInfoHolder recipientInfoHolder;
    private int rc2Version;
	private String keyAgreementName;
    private byte[] ukm;
    private AlgorithmId kdfOid;
	
    // constant strings
	private static final String ISSUER_AND_SERIAL_NUMBER_TYPE = "IssuerAndSerialNumber";
	private static final String NAME_TYPE = "Name";
	private static final String ORIGINATOR_ID_OR_KEY_TYPE = "OriginatorIdentifierOrKey";
	private static final String ORIGINATOR_PUBLIC_KEY_TYPE = "OriginatorPublicKey";
	
	/* 
	 * The number of random bytes used to populate the UKM when encoding.
	 */
	private static final int RANDOM_BYTES_LENGTH = 64;

	/*
	 *  The default algorithm used to do ECDH
	 */
	private static final AlgorithmId DEFAULT_ECDH_ALGORITHM =  AlgorithmId.ECDH_SCHEME_5;
	
    /*
     *  The default name for ECDH key agreement.
     */
    private static final String ECDH_ALGORITHM_NAME = "ECDH";
    
    /*
     * Selects the first DH key agreement algorithm. Used when the originator is given by a public key
     * or when an ephemeral originator key pair is generated.
     */
    private static final int DH_SCHEME_ONE = 1;
    
    /*
     * Selects the second DH key agreement algorithm. Used when the originator is given by its certificate.
     */
    private static final int DH_SCHEME_TWO = 2;

	/**
	 * This is used to create the KeyAgreeRecipientInfo and originators pairwise keys.
	 * @param origCert The originators certificate.
	 * @param privateKey The originators private Key.
	 * @param recipCert The recipients certificate.
	 */
	public KeyAgreeRecipientInfoImpl(X509Certificate origCert, PrivateKey privateKey, X509Certificate recipCert) throws CMSException {
		this.origIssuer = origCert.getIssuerX500Principal();
		this.origSerialNumber = origCert.getSerialNumber();
		this.originatorPrivateKey = privateKey;
		this.recipientPublicKey = recipCert.getPublicKey();
		this.recipientIssuer = recipCert.getIssuerX500Principal();
		this.recipientSerialNumber = recipCert.getSerialNumber();
		setAgreementAlgorithm(DH_SCHEME_TWO);
	}
	
	/**
	 * This is used to create an KeyAgreeRecipientInfo and originators pairwise keys when the originator doesn't have 
	 * either a certificate or a public/private key pair.  An ephemeral pair will be generated.
	 * @param recipCert The recipients certificate.
	 */
	public KeyAgreeRecipientInfoImpl(X509Certificate recipCert) throws CMSException {
		this.recipientPublicKey =  recipCert.getPublicKey();
		this.recipientIssuer = recipCert.getIssuerX500Principal();
		this.recipientSerialNumber  = recipCert.getSerialNumber();
		setAgreementAlgorithm(DH_SCHEME_ONE);
	}

	/**
	 * This is used to create an KeyAgreeRecipientInfo and originators pairwise keys when the originator doesn't have 
	 * a certificate but do have a public/private key pair.
	 * @param publicOrigKey The originators public key.
	 * @param privateOrigKey The originators private key.
	 * @param recipientCert The recipients certificate.
	 */
	public KeyAgreeRecipientInfoImpl(PublicKey publicOrigKey, PrivateKey privateOrigKey, X509Certificate recipientCert) throws CMSException {
		this.originatorPublicKey = publicOrigKey;
		this.originatorPrivateKey = privateOrigKey;
		this.recipientPublicKey = recipientCert.getPublicKey();
		this.recipientIssuer = recipientCert.getIssuerX500Principal();
		this.recipientSerialNumber  = recipientCert.getSerialNumber();
		setAgreementAlgorithm(DH_SCHEME_ONE);
	}

	/**
	 * This is used to create an KeyAgreeRecipientInfo and originators pairwise keys when decoding.
	 * @param originator An ASN1Node containing the originator information.
	 * @param keyAgreementAlgorithm The name of the algorithm used to derive the keys (ECDH, DH).
	 * @param ukm The random bytes used to populate the UKM.
	 * @param kdfOid The oid of the key derivation function.
	 * @param keyWrapAlgorithm The name of the key wrap algorithm (AES, RC2)
	 * @param keyWrapOid The OID of the key wrap algorithm.
	 * @param rc2Version The version of the rc2 alg, 0 otherwise.
	 * @param recipientInfo The RecipientEncryptedKey node.
	 * @param cryptoContext The crypto context used to find the engines.
	 */
	public KeyAgreeRecipientInfoImpl(ASN1Node originator, String keyAgreementAlgorithm, byte[] ukm, AlgorithmId kdfOid, String keyWrapAlgorithm, AlgorithmId keyWrapOid, int rc2Version, ASN1Node recipientInfo, FipsContext cryptoContext) throws CMSException {
		this.keyAgreementName = keyAgreementAlgorithm;
		this.keyWrapName = keyWrapAlgorithm;
		this.keyWrapOid = keyWrapOid;
		this.cryptoContext = cryptoContext;
		this.rc2Version = rc2Version;
		this.ukm = ukm;
		this.kdfOid = kdfOid;
		// parse the originator
		parseOriginator(originator);
		// parse the recipient
		parseRecipient(recipientInfo);
	}
	
	/**
	 * This is used to create the KeyAgreeRecipientInfo that contains the encrypted 
	 * key information and the originators key pair.
	 * @param keyToWrap This is the contentEncryptionKey that will be wrapped with the pairwise.
	 * @param keyWrapAlgorithm Not used; the wrapping algorithm is chosen from the key size.
	 * @param rc2Version Not used.
	 * @param rng the PRNG used for the UKM and the key agreement.
	 * @param fipsCryptoContext the crypto context used to find the engines.
	 * @return the encoded KeyAgreeRecipientInfo object.
	 */
	@Override
	public ASN1Node buildRecipientInfo(SecretKey keyToWrap, String keyWrapAlgorithm, int rc2Version, SecureRandom rng, FipsContext fipsCryptoContext) throws IOException {
		// Declared outside the try so the returned structure can carry it; any failure inside is
		// rethrown as a CMSException.
		ASN1Node ukm = null;
		try {
			byte[] tempUKM = null;
			ASN1Node originatorIdentifierOrKey = null;
			// Only the recipient-certificate-only constructor leaves the private key null, so only
			// that path creates an ephemeral pair here.
			if (originatorPrivateKey == null) {	
				// we need to generate an ephemeral originator key pair
				generateEphemeralKeyPair(recipientPublicKey, fipsCryptoContext, CipherType.DEFAULT_DEVICES);
			}
			// now lets execute phase 1;
			KeyAgreementEngine ka = EngineFactory.getKeyAgreement(keyAgreementName, fipsCryptoContext, CipherType.DEFAULT_DEVICES);
			ASN1Node originator;
			originatorIdentifierOrKey = buildOriginatorIdentifier();
			originator = originatorIdentifierOrKey.explicitTag(Asn1Builder.contextTag(0));
			// The UKM is drawn fresh on every call, so two encodings of the same CEK derive
			// different wrapping keys.
			tempUKM =  new byte[RANDOM_BYTES_LENGTH];
			rng.nextBytes(tempUKM);
			Asn1ContextTag tag = Asn1Builder.contextTag(1);
			ukm = new BerOctetString(tempUKM).explicitTag(tag);
			// The shared secret is kept in a field; deriveSecret reads it, so agreement must
			// finish before derivation.
			ka.engineInit(originatorPrivateKey, rng);
			ka.engineDoPhase(recipientPublicKey, true);
			sharedSecret = ka.engineGenerateSecret();
			//  now we execute phase 2.
			
			// If the keyToWrap is 128 bits or larger and a multiple of 64 bits, we use AES, else we use RC2
			int keySize = keyToWrap.getEncoded().length;
			// The AES wrap key size follows the shared secret length, not the CEK: a 20-byte
			// secret gives 24 (192 bits), a 32-byte or longer secret gives 32.
			int aesLength = sharedSecret.length;
			int encryptionKeySize;
			// A 16-byte CEK takes AES; a 5-byte or 12-byte CEK fails the test and falls through to
			// RC2.
			if (keySize >= 16 && keySize % 8 == 0) {
				keyWrapName = "AES";
				// key size for AES
		        if (aesLength <= 128 / 8)
		        	encryptionKeySize = KEY_SIZE_128;
		        else if (aesLength <= 192 / 8)
		        	encryptionKeySize = KEY_SIZE_192;
		        else
		        	encryptionKeySize = KEY_SIZE_256;
			} else { // we go here only when keyToWrap is set to RC2 for RC2/CBC
				keyWrapName = "RC2";
				// key size for RC2
				encryptionKeySize = KEY_SIZE_RC2;
			}
			AlgorithmId keyWrapAlgorithm2 = AlgorithmLookup.getWrapAlgorithm(keyWrapName, encryptionKeySize);
			byte[] encryptionKey = null;
			// A DH or ECDH name is the only value setAgreementAlgorithm leaves, so one branch
			// always runs and encryptionKey is set.
			if (keyAgreementName.equalsIgnoreCase(ECDH_ALGORITHM_NAME))
				encryptionKey = deriveSecret(keyWrapAlgorithm2, tempUKM, encryptionKeySize, AlgorithmId.SHA512, fipsCryptoContext);
			else if (keyAgreementName.equalsIgnoreCase("DH"))
				encryptionKey = deriveSecret(keyWrapAlgorithm2, tempUKM, encryptionKeySize, AlgorithmId.SHA1, fipsCryptoContext);
			  // AES takes a null parameter
			ASN1Node algParams = null;
			// Reference comparison works because AlgorithmLookup hands back shared AlgorithmId
			// constants.
			if (keyWrapAlgorithm2 == AlgorithmId.RC2_WRAP) {
				// rc2Version set
				algParams = new AsnInteger(58L);
			} else // no RC2 version, set to null parameter
				algParams = new DerNull();
			ASN1Node keyEnc = Asn1Builder.build("AlgorithmIdentifier", new Object[] {keyWrapAlgorithm2.getOid(), algParams});
			// The key wrap AlgorithmIdentifier is the parameter of the key agreement
			// AlgorithmIdentifier; the decoder in KeyAgreeRecipientInfos reads it back from there.
			ASN1Node keyAgreeAlgId = Asn1Builder.build("AlgorithmIdentifier", new Object[] {keyAgreementOid.getOid(), keyEnc});
			byte[] wrappedKey;
			// The AES path uses the wrap engine; the RC2 path goes through KeyWrapUtil, which
			// takes raw bytes and the RNG.
			if (keyWrapName.equals("AES")) {
				// use keywrap engine
				SecretKeySpec encAesKey = new SecretKeySpec(encryptionKey, keyWrapName);
				KeyWrapEngine engine = (KeyWrapEngine)EngineFactory.getCipher(keyWrapAlgorithm2.toString(), fipsCryptoContext, CipherType.DEFAULT_DEVICES);
				engine.engineInit(3, encAesKey, rng);
				wrappedKey = engine.engineWrap(keyToWrap);
			} else {
				 // use CMS keywrapping.
				wrappedKey = KeyWrapUtil.wrap(encryptionKey, keyToWrap.getEncoded(), rng, fipsCryptoContext);
			}
			ASN1Node encryptedKey = new BerOctetString(wrappedKey);
			ASN1Node recipientInfos = buildRecipientInfos(encryptedKey);
	
			// KeyAgreeRecipientInfo is always written as version 3, and the whole structure is
			// implicitly tagged [1] as a RecipientInfo choice.
			AsnInteger version = new AsnInteger(CmsVersion.V3.getValue());
			Asn1ContextTag tag2 = Asn1Builder.contextTag(1);
			return (Asn1Builder.build("KeyAgreeRecipientInfo", new Object[] {version, originator, ukm, keyAgreeAlgId, recipientInfos})).implicitTag(tag2);
		} catch (Exception e) {
			throw new CMSException(e);
		}
	}
	

	/**
     * Gets the originator's issuer name from the certificate that was used to generate the pairwise key.
     * @return the originator's X500Principal
     */
	@Override
	public X500Principal getOrigIssuer() {
		return origIssuer;
	}
	
	/**
	 * Gets the originator's serial number from the certificate that was used to generate the pairwise key.
     * @return the originator's serial number.
	 */
	@Override
	public BigInteger getOrigSerialNumber() {
		return origSerialNumber;
	}

    /**
     * Gets the originator's subject key identifier.
     * @return the originator's subject key identifier as an array of bytes.
     */
	@Override
	public byte[] getOrigSubjectKeyIdentifier() {
		return origSubjectKeyIdentifier;
	}

    /**
     * Gets the originator's public key.
     * @return the originator's public key.
     */
	@Override
	public PublicKey getOrigPublicKey() {
		return originatorPublicKey;
	}
	
	/**
	 * Generates the shared secret from the given key pair parts, derives the pairwise key, then unwraps the CEK.
	 * @param publicKey The originator's public key.
	 * @param privateKey The recipient's private key.
	 * @param wrappedKey The encrypted key.
	 * @return an array of bytes that contain the unwrapped key.
	 */
	protected byte[] unwrapContentKey(PublicKey publicKey, PrivateKey privateKey, byte[] wrappedKey) throws CMSException {
		try {
			KeyAgreementEngine ka = EngineFactory.getKeyAgreement(keyAgreementName, cryptoContext, CipherType.DEFAULT_DEVICES);
			// No RNG is passed because only the agreement, not key generation, runs here.
			ka.engineInit(privateKey, null);
			ka.engineDoPhase(publicKey, true);
			sharedSecret = ka.engineGenerateSecret();
			// The wrap key length comes from the decoded wrap OID, so the recipient derives the
			// same size the sender chose.
			int keyLength = AlgorithmKeySizes.getKeyBits(keyWrapOid)/8;
			byte[] encryptionKey = deriveSecret(keyWrapOid, ukm, keyLength, kdfOid, cryptoContext);
			byte[] contentEncryptionKey;
			if (keyWrapName.equals("AES")) {
				// use keywrap engine
				SecretKeySpec encAesKey = new SecretKeySpec(encryptionKey, keyWrapName);
				KeyWrapEngine engine = (KeyWrapEngine)EngineFactory.getCipher(keyWrapOid.toString(), cryptoContext, CipherType.DEFAULT_DEVICES);
				// The engine is set for unwrapping and needs no RNG, so null is passed.
				engine.engineInit(4, encAesKey, null);
				contentEncryptionKey = engine.engineDoFinal(wrappedKey, 0, wrappedKey.length);
			}
			else if (keyWrapOid == AlgorithmId.RC2_WRAP ) {
				contentEncryptionKey = KeyWrapUtil.unwrapRc2(wrappedKey, encryptionKey, rc2Version, cryptoContext); 
			}
			else if (keyWrapOid == AlgorithmId.DES_EDE3_WRAP){
				// we don't know if the user used a 192 bit key or a 128 bit key for the pairwise triple des key.  We first check with a 192 bit key, if there is a failure, we use a 128 bit key.
				try {
					contentEncryptionKey = KeyWrapUtil.unwrap(wrappedKey, encryptionKey, cryptoContext);
				}catch (CMSException cmse) {
					// repeat the first 8 key bytes as the last 8
					System.arraycopy(encryptionKey, 0, encryptionKey, 16, 8);
					contentEncryptionKey = KeyWrapUtil.unwrap(wrappedKey, encryptionKey, cryptoContext);
				}
			} else 
				throw new CMSException("Unknown wrapping algorithm used.");
			return contentEncryptionKey;
		} catch (Exception e) {
			throw new CMSException(e);
		}
	}
	
	/**
	 * This creates the pairwise key using the given private key and the originator's public key contained in the originator object.  Then it unwraps the 
	 * encrypted key and returns the content encryption key as an array of bytes.
	 * @param recipientPrivateKey this is the private key of the recipient.
	 * @param wrappedKey the encrypted key as an array of bytes.
	 * @return the content encryption key as an array of bytes. 
	 */
	protected byte[] unwrapContentKeyWithOriginator(PrivateKey recipientPrivateKey, byte[] wrappedKey) throws CMSException {
		// Only set when the originator field held a public key; an issuer-and-serial or
		// key-identifier originator needs the key passed to decrypt.
		if (originatorPublicKey == null && originatorPoint != null)
			return unwrapContentKey(RecipientInfoHolder.toEcPublicKey(originatorPoint, recipientPrivateKey, cryptoContext), recipientPrivateKey, wrappedKey);
		if (originatorPublicKey == null)
			throw new CMSException("The originator's public key is not available to create the pairwise key");
		return unwrapContentKey(originatorPublicKey, recipientPrivateKey, wrappedKey);
	}
	
	/**
	 * Sets the key agreement algorithm name and OID from the algorithm of the recipient's public key.
	 * @param schemeType DH_SCHEME_ONE or DH_SCHEME_TWO, selects the DH algorithm OID.
	 */
	private void setAgreementAlgorithm(int schemeType) throws CMSException {
		String recipientKeyAlg = recipientPublicKey.getAlgorithm();
		// Any algorithm name starting with EC, such as EC or ECDSA, maps to ECDH with the default
		// scheme.
		if (recipientKeyAlg.toUpperCase().startsWith("EC")) {
			keyAgreementOid = DEFAULT_ECDH_ALGORITHM;
			keyAgreementName = "ECDH";
		}
		else if 	(recipientKeyAlg.equalsIgnoreCase("DH") || recipientKeyAlg.equalsIgnoreCase("DiffieHellman")) { 
			keyAgreementName = "DH";
			// For DH, the constructor picks the scheme; the originator's certificate gives scheme
			// 2 and the other constructors give scheme 1.
			if (schemeType == DH_SCHEME_ONE)
				keyAgreementOid = AlgorithmId.DH_SCHEME_1;
			else if (schemeType == DH_SCHEME_TWO)
				keyAgreementOid = AlgorithmId.DH_SCHEME_2;
		}
		else
			throw new CMSException("The key agreement algorithm " + recipientKeyAlg + " is not supported");
		
	}
	
	
	/**
	 * This method builds the OriginatorIdentifier portion of a KeyAgreeRecipientInfo object.  It creates an IssuerAndSerialNumber or OriginatorPublicKey object depending on if
	 * cert or public only key was used to create the object.
	 * @return the IssuerAndSerialNumber or OriginatorPublicKey object as an ASN1Node
	 */
	private ASN1Node buildOriginatorIdentifier() {
		ASN1Node destinationNode;
		//IssuerAndSerialNumber
		// build issuer
		ASN1Node issuerDestination, origKeyDestination;
		// Issuer and serial are set only by the certificate constructor or when decoding;
		// otherwise the originator public key must be non-null.
		if (origIssuer != null && origSerialNumber != null) {
			issuerDestination = Asn1Builder.decode(NAME_TYPE, origIssuer.getEncoded(), 0);
			destinationNode = Asn1Builder.build(ISSUER_AND_SERIAL_NUMBER_TYPE, new Object[] {issuerDestination, origSerialNumber});
		} else {
			// build algID
			AlgorithmId keyAlgId = AlgorithmLookup.getKeyAlgorithm(originatorPublicKey.getAlgorithm());
			ASN1Node keyAlgIdentifier = Asn1Builder.build("AlgorithmIdentifier", new Object[] {keyAlgId.getOid(), new DerNull()});
			origKeyDestination = Asn1Builder.build(AsnUniversalType.BIT_STRING, originatorPublicKey.getEncoded());
			ASN1Node realDestinationNode;
			realDestinationNode = Asn1Builder.build(ORIGINATOR_PUBLIC_KEY_TYPE, new Object[] {keyAlgIdentifier, origKeyDestination});
			// Tag [1] marks the OriginatorPublicKey alternative of the choice; parseOriginator
			// reads tag 1 back as the public key case.
			destinationNode = realDestinationNode.implicitTag(Asn1Builder.contextTag(1));
		}
		ASN1Node originatorIdentifierOrKey = Asn1Builder.choice(ORIGINATOR_ID_OR_KEY_TYPE, destinationNode);
		return originatorIdentifierOrKey;
	}
	
	/**
	 * This build the RecipientInfo object as a sequence node.
	 * @param encryptedKey the encrypted Key.
	 * @return a sequence node that is the RecipientInfo sequence.
	 */
	private ASN1Node buildRecipientInfos(ASN1Node encryptedKey) {
		ASN1Node recipientIdentifier, recipientKeySequence;
		recipientIdentifier = createRecipientIdentifier();
		recipientKeySequence = Asn1Builder.build("RecipientEncryptedKey", new Object[] {recipientIdentifier, encryptedKey});
		return Asn1Builder.build("RecipientEncryptedKeys", new Object[] {recipientKeySequence});
	}

	/**
	 * Builds the KeyAgreeRecipientIdentifier from the recipient's issuer and serial number.
	 * @return the KeyAgreeRecipientIdentifier node.
	 */
	private ASN1Node createRecipientIdentifier() {
		ASN1Node recipientIdentifier;
		byte[] recipientIssuerBytes = recipientIssuer.getEncoded();
		ASN1Node nameNode;
		nameNode = Asn1Builder.decode(NAME_TYPE, recipientIssuerBytes, 0);
		recipientIdentifier = Asn1Builder.choice("KeyAgreeRecipientIdentifier", Asn1Builder.build(ISSUER_AND_SERIAL_NUMBER_TYPE, new Object[] {nameNode, recipientSerialNumber}));
		return recipientIdentifier;
	}
	
	/**
	 * This method parses the originator node and stores its subject key identifier, public key or issuer and serial number.
	 * @param originator the OriginatorIdentifierOrKey node.
	 * @throws CMSException if the originator public key cannot be decoded.
	 */
	private void parseOriginator(ASN1Node originator) throws CMSException {
		// Tag 0 is a subject key identifier, tag 1 a public key, and any other tag is taken as
		// IssuerAndSerialNumber.
		int tagVal = Asn1Builder.tagNumber(originator.getTag().getId());
		if (tagVal == 0){
			// is subject key identifier
			origSubjectKeyIdentifier = ((BerOctetString) originator.get("subjectKeyIdentifier")).getValue();
		} else if (tagVal == 1) {
			// is public key only
			// get the key
			BerBitString publicKeyBits = (BerBitString) originator.get("publicKey");
			byte[] thePublicKeyBytes = publicKeyBits.getBytes();
			
			// get the key algorithm
			ASN1Node algIdNode = originator.get("algorithm");
			AlgorithmIdentifierParser algID = new AlgorithmIdentifierParser(algIdNode);
			String algName = algID.getName();
			
			// create a PublicKey
			if (thePublicKeyBytes[0] != 0x30)
				originatorPoint = thePublicKeyBytes;
			else
				originatorPublicKey = decodePublicKey(algName, thePublicKeyBytes);
		} else {
			// Is an IssuerAndSerialNumber
			ASN1Node issuerComponent = originator.get("issuer");
			origIssuer = new X500Principal(Asn1Builder.encode(issuerComponent));
			origSerialNumber = ((AsnInteger) originator.get("serialNumber")).getValue();
		}
	}
	
	private void parseRecipient(ASN1Node recipient) throws CMSException {
		BerOctetString encryptedKeyNode = (BerOctetString)recipient.get("encryptedKey");
		byte[] encryptedKey = null;
		if (encryptedKeyNode != null)
			encryptedKey = encryptedKeyNode.getValue();
		else
			throw new CMSException("The encryption key is not part of the RecipientInfo");
		ASN1Node rid = recipient.get("rid");
		// Tag 0 is a subject key identifier; any other tag is read as IssuerAndSerialNumber.
		int tagVal = Asn1Builder.tagNumber(rid.getTag().getId());
		byte[] subjectKeyIdentifier = null;
		BigInteger serialNumber = null;
		X500Principal issuer = null;
		if (tagVal == 0) {
			// Subject key identifier
			subjectKeyIdentifier = ((BerOctetString) rid.get("subjectKeyIdentifier")).getValue();
		} else {
			ASN1Node rIssuer = rid.get("issuer");
			issuer = new X500Principal(Asn1Builder.encode(rIssuer));
			serialNumber = ((AsnInteger) rid.get("serialNumber")).getValue();
		}
		
		// The holder stores only the identifier fields that apply; the others stay null.
		recipientInfoHolder = new RecipientInfoHolder(this, encryptedKey, issuer, serialNumber, subjectKeyIdentifier);
	}

	/**
	 * This decodes a public key spec.
	 * @param keyAlgName the name of the algorithm used.
	 * @param thePublicKeyBytes the key representation as an array of bytes.
	 * @return a PublicKey object.
	 * @throws CMSException if the key representation is corrupted or it the right algorithm module isn't present.
	 */
	private PublicKey decodePublicKey(String keyAlgName, byte[] thePublicKeyBytes) throws CMSException {
		// create a PublicKey
		// Create a key spec
		try {
			AbstractKeyFactory keyFact = EngineFactory.getKeyFactory(keyAlgName, cryptoContext, CipherType.DEFAULT_DEVICES, null);
			X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(thePublicKeyBytes);
			return keyFact.engineGeneratePublic(publicSpec);
		} catch (Exception e) {
			// The cause is dropped; every decoding failure comes out as the same parse error.
			throw new CmsParseException("Key agreement recipient info: The key specification is invalid");
		}
	}
	
	@Override
	public byte[] decrypt(KeyContainer keyContainer) throws CMSException{
		// The originator key from the container wins over one decoded from the originator field.
		PrivateKey recipPrivateKey = keyContainer.getPrivateKey();
		PublicKey originatorPublicKey = keyContainer.getPublicKey();
		if (recipPrivateKey != null) {
			// if no originator public key is given, use the one from the originator field
			if (originatorPublicKey == null)
				return recipientInfoHolder.unwrapKey(recipPrivateKey);
			else
				return recipientInfoHolder.unwrapKey(originatorPublicKey,  recipPrivateKey);
		} else {
			throw new CMSException("Invalid decryptionKey for KeyAgreeRecipientInfo, expected PrivateKey (and originator PublicKey if contained in a certificate).");
		}
	}

	@Override
	public X500Principal getRecipientIssuer() {
		return recipientInfoHolder.getIssuer();
	}

	@Override
	public BigInteger getRecipientSerialNumber() {
		return recipientInfoHolder.getSerialNumber();
	}

    @Override
    public byte[] getRecipientSubjectKeyIdentifier() {
    	return recipientInfoHolder.getSubjectKeyIdentifier();
    }
    
    /**
     * This method uses the underlying algorithm used to derive the PairWise keys used to wrap or unwrap
     * keys.
     * @param aid the key wrap algorithm the key is derived for.
     * @param ukm the user keying material.
     * @param length the length of the derived key in bytes.
     * @param kdfOid the algorithm used by the key derivation function.
     * @param fipsCryptoContext the crypto context used for the derivation.
     * @return the derived key, or null if the key agreement algorithm is neither ECDH nor DH.
     * @throws CMSException if the derivation fails.
     */
    private byte[] deriveSecret(AlgorithmId aid, byte[] ukm, int length, AlgorithmId kdfOid, FipsContext fipsCryptoContext) throws CMSException {
    	byte[] encryptionKey = null;
    	// Any other name returns null, and callers then fail later in the wrap step.
    	if (keyAgreementName.equalsIgnoreCase("ECDH")) {
			byte[] ecdhSharedInfo = buildEcdhSharedInfo(aid, ukm, length);
			encryptionKey = EcdhKdf.deriveKey(sharedSecret, ecdhSharedInfo, length, kdfOid, fipsCryptoContext); 
		} else if (keyAgreementName.equalsIgnoreCase("DH")) {
			encryptionKey = DhKdf.deriveKey(aid, ukm, sharedSecret, length, kdfOid, fipsCryptoContext);
		}
    	return encryptionKey;
    }
    
    /**
     * This method builds up the DER encoding of the following sharedInfo.
     * ECC-CMS-SharedInfo ::= SEQUENCE {
	   * keyInfo AlgorithmIdentifier,
	   * entityUInfo [0] EXPLICIT OCTET STRING OPTIONAL,
	   * suppPubInfo [2] EXPLICIT OCTET STRING }
     * @param aid this is the algorithm identifier used in the keyInfo.
     * @param ukm the random bytes that are used to populate the entityInfo field, or null to leave it out.
     * @param length the size of the keying material derived.
     * @return the DER encoded ECC-CMS-SharedInfo object.
     */
    private byte[] buildEcdhSharedInfo(AlgorithmId aid, byte[] ukm, int length) {
		//KeyAlg AlgorithmIdentifier have no parameters!
		ASN1Node keyInfo, content;
		// keyInfo carries the wrap OID with absent parameters, not a NULL.
		keyInfo = Asn1Builder.build("AlgorithmIdentifier", new Object[] {aid.getOid(), null});
		content = new BerOctetString(ukm);
		// The four bytes hold the key length in bits, big-endian: 16 bytes give 128 = 0x00000080,
		// and 32 bytes give 256 = 0x00000100.
		byte[] suppPubBytes = new byte[4];
		int lengthInBits = length * 8;
		// key length in bits as a 4 byte big endian value
		if (lengthInBits < 256) {
			suppPubBytes[3] = (byte) lengthInBits;
		} else {
			suppPubBytes[2] = 1;
		}
		ASN1Node suppPubContent = new BerOctetString(suppPubBytes);
		ASN1Node entityInfo = ukm == null ? null : content.explicitTag(Asn1Builder.contextTag(0));
		ASN1Node suppPubInfo = suppPubContent.explicitTag(Asn1Builder.contextTag(2));
		ASN1Node eccCmSInfo = Asn1Builder.build("ECC-CMS-SharedInfo", new Object[] {keyInfo, entityInfo, suppPubInfo});
		return Asn1Builder.encode(eccCmSInfo);
    }
    
    /**
     * This method generates the ephemeral key pair for the key agreement protocol.
     * @param pubKey the public Key that we need to generate a pair of keys from.
     * @param fipsCryptoContext the crypto context used by the key pair generator.
     * @param personalVector the device list used by the key pair generator.
     * @throws CMSException if the key generation module is not installed.
     */
    private void generateEphemeralKeyPair(PublicKey pubKey, FipsContext fipsCryptoContext, List<DeviceType> personalVector) throws CMSException {
        String algorithm = pubKey.getAlgorithm();
        KeyPair keyPair;
        try {
            if(algorithm.equalsIgnoreCase("EC") ||algorithm.equalsIgnoreCase(ECDH_ALGORITHM_NAME) ||algorithm.equalsIgnoreCase("ECDSA")) {
                KeyParamsExtractor kpe = new KeyParamsExtractor(pubKey, fipsCryptoContext, personalVector);
                byte[] encodedSpecs = kpe.getParameters();
                // Without encoded domain parameters no curve can be chosen, so generation stops.
                if (encodedSpecs == null) {
                	throw new CMSException("Key Parameters not present in recipient certificate.");
                }
                ObjectIdentifier curveOID;
                try {
        	        // A failed parse means the parameters are not a named curve OID; the explicit
        	        // parameters from the key are used instead.
        	        curveOID = (ObjectIdentifier) Asn1Builder.decode(AsnUniversalType.OID, encodedSpecs);
                } catch (Exception e) {
                	ECParameterSpec ecparams = ((ECKey) pubKey).getParams();
                    if (ecparams == null) {
                        throw new CMSException("EC Parameters not present in recipient certificate.");
                    }
                    ECKeyPairGenerator kpg = new ECKeyPairGenerator(fipsCryptoContext, personalVector);
                    kpg.initialize(ecparams);
                    keyPair = kpg.generateKeyPair();
                    originatorPublicKey = keyPair.getPublic();
                    originatorPrivateKey = keyPair.getPrivate();
                    // Returns early because the key pair fields are already set here.
                    return;
                }
            	ECGenParameterSpec ecGenParamSpec;
                if (curveOID.equals(AlgorithmId.CURVE_P192.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("p192");
                } else if (curveOID.equals(AlgorithmId.CURVE_P224.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("p224");
                } else if (curveOID.equals(AlgorithmId.CURVE_P256.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("p256");
                } else if (curveOID.equals(AlgorithmId.CURVE_P384.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("p384");
                } else if (curveOID.equals(AlgorithmId.CURVE_P521.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("p521");
                } else if (curveOID.equals(AlgorithmId.CURVE_B163.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("b163");
                } else if (curveOID.equals(AlgorithmId.CURVE_B233.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("b233");
                } else if (curveOID.equals(AlgorithmId.CURVE_B283.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("b283");
                } else if (curveOID.equals(AlgorithmId.CURVE_B409.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("b409");
                } else if (curveOID.equals(AlgorithmId.CURVE_B571.getOid())) {
                    ecGenParamSpec = new ECGenParameterSpec("b571");
                } else if (curveOID.equals(AlgorithmId.CURVE_K163.getOid()))	{
                    ecGenParamSpec = new ECGenParameterSpec("k163");
                } else if (curveOID.equals(AlgorithmId.CURVE_K233.getOid()))	{
                    ecGenParamSpec = new ECGenParameterSpec("k233");
                } else if (curveOID.equals(AlgorithmId.CURVE_K283.getOid()))	{
                    ecGenParamSpec = new ECGenParameterSpec("k283");
                } else if (curveOID.equals(AlgorithmId.CURVE_K409.getOid()))	{
                    ecGenParamSpec = new ECGenParameterSpec("k409");
                } else if (curveOID.equals(AlgorithmId.CURVE_K571.getOid()))	{
                    ecGenParamSpec = new ECGenParameterSpec("k571");
                } else {
                    throw new CMSException("Unknown EC Curve OID " + curveOID + " in the recipient certificate.");
                }
                ECKeyPairGenerator kpg = new ECKeyPairGenerator(fipsCryptoContext, personalVector);
                kpg.initialize(ecGenParamSpec);
                keyPair = kpg.generateKeyPair();
            } else if(algorithm.equalsIgnoreCase("DH") || algorithm.equalsIgnoreCase("DiffieHellman")) {
                    // The ephemeral DH pair reuses the recipient's group so both sides agree in
                    // the same group.
                    DHParameterSpec flexParam = ((DHKey)pubKey).getParams();
                    DHKeyPairGenerator dhkpg = new DHKeyPairGenerator(fipsCryptoContext, personalVector);
                    dhkpg.initialize(flexParam);
                    keyPair = dhkpg.generateKeyPair();
             } else {
                    throw new CMSException("Key algorithm " + algorithm + " not supported in this operation.");
             }
            originatorPublicKey = keyPair.getPublic();
            originatorPrivateKey = keyPair.getPrivate();
        } catch (NoSuchAlgorithmException algE) {
            throw new CMSException(algE);
        }catch (InvalidAlgorithmParameterException e) {
           throw new CMSException(e);
        }  catch (InvalidKeySpecException e) {
           throw new CMSException(e);
        }

    }

}
