/*
 * Holds one CMS KeyTransRecipientInfo in either of two roles. The certificate constructors prepare
 * the sending side: they record the issuer, serial number and public key and build the
 * keyEncryptionAlgorithm identifier, which buildRecipientInfo later pairs with the RSA-encrypted
 * content key. The ASN1Node constructor prepares the receiving side: it reads the recipient
 * identifier, maps the algorithm OID to a name and keeps the encrypted key for decrypt. The
 * optional AlgorithmParameterSpec, replaceable through setParamSpec, is passed to the
 * EngineFactory cipher in both directions.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.InfoObjectFactory;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.KeyTransRecipientInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class KeyTransRecipientInfoImpl implements RecipientInfo, KeyTransRecipientInfo{

	/**
	 * Exactly one identifier form is filled: either the subject key identifier, or issuer together
	 * with serialNumber. The other form stays null, and that choice selects the branch in
	 * buildRecipientInfo.
	 */
	private final byte[] subjectKeyIdentifier;
	private final X500Principal issuer;
	private final BigInteger serialNumber;
	private final String algorithm;
	/**
	 * Set only by the certificate constructor and used to encrypt the content key in
	 * buildRecipientInfo.
	 */
	private PublicKey publicKey;
	/**
	 * Set only when parsing; it is the input to both decryption paths.
	 */
	private byte[] encryptedKey;
    /**
     * Set only by the parsing constructor; decryptWithCipher passes it to EngineFactory.
     */
    private FipsContext cryptoContext;
    private AlgorithmId algorithmId;
    /**
     * Built only by the certificate constructor and written unchanged as the
     * keyEncryptionAlgorithm field of the produced recipient info.
     */
    private ASN1Node keyEncryptionAlgorithmId;
    private AlgorithmParameterSpec paramSpec;

    /**
     * Template names handed to Asn1Builder when building the recipient identifier.
     */
    private static final String RECIPIENT_IDENTIFIER = "RecipientIdentifier";
	private static final String ISSUER_AND_SERIAL_NUMBER = "IssuerAndSerialNumber";
	private static final String NAME = "Name";

	public KeyTransRecipientInfoImpl(X509Certificate certificate, String algo, AlgorithmParameterSpec pSpec)
			throws CMSException {
	    // Defaults the key-encryption key size to 128 bits. It matters only for RSA-KEM-KWS
	    // algorithms, where it picks the AES-128 wrap variant.
	    this(certificate, algo, pSpec, 128);
	}

	/**
	 * The algorithm string decides how keyEncryptionAlgorithm is encoded. Names containing
	 * RSA-KEM-KWS get full RsaKem parameters with the given key size. Algorithms mapping to
	 * RSAES_OAEP, other than the SHA-1 OAEP transformation, get explicit parameters naming their
	 * digest. Everything else gets the plain identifier with null parameters. An algorithm unknown
	 * to AlgorithmFactory throws before any of this.
	 */
	public KeyTransRecipientInfoImpl(X509Certificate certificate, String algo, AlgorithmParameterSpec pSpec, int kekKeySize) throws CMSException {
		issuer = certificate.getIssuerX500Principal();
		serialNumber = certificate.getSerialNumber();
		algorithm = algo;
        // Upper-cased copy used for the case-insensitive OAEP comparison and for the digest
        // lookup; the RSA-KEM-KWS check uses the original case.
        String uAlgo = algorithm.toUpperCase();
        algorithmId = AlgorithmFactory.getAlgorithmId(algo);
        paramSpec = pSpec;
        if (algorithmId == null) {
            throw new CMSException("Asymmetric algorithm " + algorithm + " not supported");
        }
        if (algorithm.contains("RSA-KEM-KWS")) {
            keyEncryptionAlgorithmId = buildRsaKemAlgorithm(algorithm, kekKeySize, resolveDigestAlgorithm(uAlgo));
        } else if (algorithmId.equals(AlgorithmId.RSAES_OAEP) && !uAlgo.equals("RSA/ECB/OAEPWithSHA1andMGF1Padding".toUpperCase())) {
            keyEncryptionAlgorithmId = buildAlgorithmIdentifier(resolveDigestAlgorithm(uAlgo));
        } else {
            keyEncryptionAlgorithmId = AlgorithmFactory.createAlgorithmIdentifier(algorithmId, null, null);
        }
        publicKey = certificate.getPublicKey();
        // Certificate-built recipients are therefore always identified by issuer and serial
        // number, which gives version 0.
        subjectKeyIdentifier = null;
	}

    /**
     * Looks up the digest paired with a key transport algorithm name; a name with no known digest
     * aborts construction with a CMSException.
     */
    private AlgorithmId resolveDigestAlgorithm(String uAlgo) throws CMSException {
        AlgorithmId result = InfoObjectFactory
                .getDigestAlgoForKeyTransportAlgo(uAlgo);
        if (result == null) {
            throw new CMSException("Encryption Algorithm is not supported: "
                    + uAlgo);
        }
        return result;
    }

	/**
	 * Reads an encoded KeyTransRecipientInfo: the rid CHOICE, the key encryption algorithm and the
	 * encryptedKey octets. The public key and parameter spec stay null here.
	 */
	public KeyTransRecipientInfoImpl(ASN1Node recipientInfo, FipsContext cryptoContext) throws CmsParseException  {
	    this.cryptoContext = cryptoContext;
		ASN1Node recipIdentifier = recipientInfo
				.get("rid");
		// Context tag 0 marks the subjectKeyIdentifier alternative; any other tag is read as
		// issuerAndSerialNumber.
		int chosenField = Asn1Builder.tagNumber(recipIdentifier.getTag().getNumber());
		if (chosenField == 0) {
			subjectKeyIdentifier = ((BerOctetString) recipIdentifier
					.get("subjectKeyIdentifier")).getValue();
			issuer = null;
			serialNumber = null;
		} else {
			ASN1Node issuerAndSerialNumber = recipIdentifier
					.get("issuer");
			// The issuer Name node is re-encoded so that X500Principal can be built from its DER
			// bytes.
			issuer = new X500Principal(Asn1Builder.encode(issuerAndSerialNumber));
			serialNumber = ((AsnInteger) recipIdentifier.get("serialNumber")).getValue();
			subjectKeyIdentifier = null;
		}
		ASN1Node keyEncryptionAlgorithmId = recipientInfo.get("keyEncryptionAlgorithm");
        AlgorithmIdentifierParser aidParser = new AlgorithmIdentifierParser(keyEncryptionAlgorithmId);
        // The OID is passed to the lookup together with its parameters. The resulting name is what
        // later selects the cipher in both decryption paths.
        this.algorithm = AlgorithmLookup.getName(aidParser.getAlgorithm(), aidParser.getParameters());
		if (this.algorithm == null) {
			throw new CmsParseException("Key Encryption algorithm with OID " + aidParser.getAlgorithm() + " not supported");
		}
		this.encryptedKey = ((BerOctetString) recipientInfo.get("encryptedKey")).getValue();
	}

	/**
	 * Builds an RSAES-OAEP AlgorithmIdentifier whose hashFunc is the given digest OID with NULL
	 * parameters; maskGenFunc and pSourceFunc are passed as null.
	 */
	private ASN1Node buildAlgorithmIdentifier(AlgorithmId messageDigestAlgorithmId) {
	     return Asn1Builder.build("AlgorithmIdentifier",
	                new Object[] {
	                    AlgorithmId.RSAES_OAEP.getOid(),
	                    Asn1Builder.build(
	                        "RSAES-OAEP-params",
	                        new Object[] {
	                            // hashFunc
	                            new Object[] {
	                                messageDigestAlgorithmId.getOid(),
	                                new DerNull()
	                            },
	                            // maskGenFunc
	                            null,
	                            // pSourceFunc
	                            null
	                        }
	                    )
	                }
	            );
	}

	/**
	 * Nests the result as AlgorithmIdentifier(RSA_KEM,
	 * RsaKem(KeyEncapsulationMechanism(RsaKemParameters([0] KeyDerivationFunction, [1] keyLen)),
	 * wrap AlgorithmIdentifier)). The KDF entry pairs the RSA_KEM_KDF OID with the digest OID,
	 * each with null parameters. keyLen is written as the [1] integer and also picks the wrap
	 * algorithm; for example, 256 with AES-KW gives AES256_KW.
	 */
	private ASN1Node buildRsaKemAlgorithm(String algo, int keyLen,
	        AlgorithmId digestAlgo) throws CMSException {
	    ASN1Node kdfHashAlgo = Asn1Builder.build("AlgorithmIdentifier", new Object[] {
	        AlgorithmId.RSA_KEM_KDF.getOid(), null });
	    ASN1Node kdfDigestAlgo = Asn1Builder.build("AlgorithmIdentifier", new Object[] {
	        digestAlgo.getOid(), null });
	    ASN1Node kdf = Asn1Builder.build("KeyDerivationFunction", new Object[] {
	        kdfHashAlgo, kdfDigestAlgo });
	    ASN1Node p = Asn1Builder.build("RsaKemParameters", new Object[] {
	         kdf.explicitTag(Asn1Builder.contextTag(0)), new AsnInteger(keyLen).explicitTag(Asn1Builder.contextTag(1)) });
	    ASN1Node kem = Asn1Builder.build("KeyEncapsulationMechanism",
	        new Object[] { p });

	    AlgorithmId kwsAlgo = lookupKwsAlgorithm(algo, keyLen);

	    ASN1Node kwsAlgoId = Asn1Builder.build("AlgorithmIdentifier", new Object[] {
	            kwsAlgo.getOid(), null });
	    ASN1Node rsaKem = Asn1Builder.build("RsaKem", new Object[] { kem, kwsAlgoId });
	    return Asn1Builder.build("AlgorithmIdentifier", new Object[] {
	            AlgorithmId.RSA_KEM.getOid(), rsaKem });
	}

    /**
     * Maps the wrap mode named in algo, plus a key length in bits, to an AES key-wrap algorithm.
     * Only 128, 192 and 256 are accepted, so 160 throws. AES-KWP is tested first because any
     * string containing RSA-KEM-KWS/AES-KWP also contains RSA-KEM-KWS/AES-KW. With the reverse
     * order, padded wrapping would map to plain KW.
     */
    private AlgorithmId lookupKwsAlgorithm(String algo, int keyLen)
            throws CMSException {
        AlgorithmId kwsAlgo = null;
	    if (algo.contains("RSA-KEM-KWS/AES-KWP")) {
	        if (keyLen == 128) {
	            kwsAlgo = AlgorithmId.AES128_KWP;
	        } else if (keyLen == 192) {
	            kwsAlgo = AlgorithmId.AES192_KWP;
	        } else if (keyLen == 256) {
	            kwsAlgo = AlgorithmId.AES256_KWP;
	        }
	    } else if (algo.contains("RSA-KEM-KWS/AES-KW")) {
	        if (keyLen == 128) {
	            kwsAlgo = AlgorithmId.AES128_KW;
	        } else if (keyLen == 192) {
	            kwsAlgo = AlgorithmId.AES192_KW;
	        } else if (keyLen == 256) {
	            kwsAlgo = AlgorithmId.AES256_KW;
	        }
	    }
	    if (kwsAlgo == null) {
	        throw new CMSException("Key-length " + keyLen + " is not supported for " + algo);
	    }
	    return kwsAlgo;
    }

	/**
	 * Encrypts the content key with the recipient's public key and wraps the result in a
	 * CMSRecipientInfo choice holding a KeyTransRecipientInfo. The cipher comes from EngineFactory
	 * using the cryptoContext argument rather than the field. It is initialised with the stored
	 * paramSpec and the caller's random.
	 */
	@Override
	public ASN1Node buildRecipientInfo(SecretKey keyToEncrypt, String contentEncryptionAlgorithm, int keyLen, SecureRandom random, FipsContext cryptoContext) throws IOException {
		ASN1Node recipIdentifier;
		// Issuer and serial, whether taken from a certificate or parsed, produce
		// IssuerAndSerialNumber. Otherwise the subject key identifier is written as an implicitly
		// tagged [0] octet string, the same tag the parsing constructor checks for.
		if ((issuer != null) && (serialNumber != null)) {
			// The principal's DER encoding is decoded as a Name node so it can be embedded in
			// IssuerAndSerialNumber.
			ASN1Node issuerName = Asn1Builder.decode(NAME, issuer.getEncoded(), 0);
			recipIdentifier = Asn1Builder
					.choice(RECIPIENT_IDENTIFIER, Asn1Builder.build(ISSUER_AND_SERIAL_NUMBER, new Object[] { issuerName, serialNumber }));
		} else {
			BerOctetString keyIdOctet = new BerOctetString(subjectKeyIdentifier);
			keyIdOctet.implicitTag(Asn1Builder.contextTag(0));
			recipIdentifier = Asn1Builder.choice(RECIPIENT_IDENTIFIER, keyIdOctet);
		}
		BerOctetString keyToWrite;
		byte[] key;
		// Any failure during cipher lookup, initialisation or encryption is reported as one
		// CMSException naming the algorithm.
		try {
            AbstractRsaCipher cipher = (AbstractRsaCipher) EngineFactory
                    .getCipher(algorithm, cryptoContext, CipherType.DEFAULT);
            cipher.engineInit(Cipher.ENCRYPT_MODE, publicKey, paramSpec, random);
	        key = keyToEncrypt.getEncoded();
            key = cipher.engineDoFinal(key, 0, key.length);
		} catch (Exception e) {
			throw new CMSException("Unable to create a cipher for algorithm " + algorithm);
		} 
		keyToWrite = new BerOctetString(key);
    	AsnInteger version;
    	if (subjectKeyIdentifier!= null) {
    		version = new AsnInteger(CmsVersion.V2.getValue());
    	} else {
    		version = new AsnInteger(CmsVersion.V0.getValue());
    	}

		return Asn1Builder.choice("CMSRecipientInfo",
        		Asn1Builder.build("KeyTransRecipientInfo", new Object[] {
        				//Version
        				//0 only if issuer and serial number are chosen for recipient id,
        				//else 2 for subjectKeyIdentifier
        				version,
        				//RecipientIdentifier
        				recipIdentifier,
        				//keyEncryptionAlgorithm
        				keyEncryptionAlgorithmId,
        				//encryptedKey
        				keyToWrite
        		})
        	);
	}

	@Override
	public X500Principal getIssuer() {
		return issuer;
	}

	@Override
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	@Override
	public byte[] getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	/**
	 * With no provider, the EngineFactory cipher is used with the stored paramSpec. With a
	 * provider, a standard JCE Cipher is initialised with the key alone, so paramSpec has no
	 * effect there.
	 */
	public byte[] decryptKey(PrivateKey decryptionKey, Provider cipherJceProvider) throws CMSException {
		byte[] keyValue = null;
		// Create cipher
       /*
		*   The JCE provider's cipher will only be used if the JCEProvider is set.
        */
		if (cipherJceProvider == null) {
		    keyValue = decryptWithCipher(decryptionKey);
        } else {
            keyValue = decryptWithProvider(decryptionKey, cipherJceProvider);
        }
		return keyValue;
	}

    /**
     * Decrypts encryptedKey with the EngineFactory cipher in decrypt mode, using the cryptoContext
     * stored at parse time and no random source. The lookup and key failures get a fixed message,
     * and other failures are wrapped. releaseKeys runs in finally whenever a cipher was obtained,
     * whether or not decryption succeeded.
     */
    private byte[] decryptWithCipher(PrivateKey decryptionKey)
            throws CMSException {
        byte[] result;
        AbstractRsaCipher cipher = null;
        try {
            cipher = (AbstractRsaCipher) EngineFactory.getCipher(algorithm,
                    cryptoContext, CipherType.DEFAULT);
            cipher.engineInit(Cipher.DECRYPT_MODE, decryptionKey, paramSpec,
                    null);
            result = cipher.engineDoFinal(encryptedKey, 0, encryptedKey.length);
        } catch (NoSuchAlgorithmException e) {
            throw new CMSException("Unable to create a cipher for algorithm "
                    + algorithm);
        } catch (InvalidKeyException e) {
            throw new CMSException("Unable to create a cipher for algorithm "
                    + algorithm);
        } catch (Exception e) {
            throw new CMSException(e);
        } finally {
            if (cipher != null) {
                cipher.releaseKeys();
            }
        }
        return result;
    }

    /**
     * Decrypts through Cipher.getInstance on the given provider; each checked JCE exception
     * becomes a CMSException naming that provider.
     */
    private byte[] decryptWithProvider(PrivateKey decryptionKey,
            Provider cipherJceProvider) throws CMSException {
        byte[] result;
        // Plain "RSA" is mapped to RSA/ECB/PKCS1Padding
        String alg = (algorithm.equalsIgnoreCase("RSA")) ?
                                                "RSA/ECB/PKCS1Padding"
                                              : algorithm;
        try {
            Cipher c = Cipher.getInstance(alg, cipherJceProvider);
            c.init(Cipher.DECRYPT_MODE, decryptionKey);
            result = c.doFinal(encryptedKey);
        } catch (NoSuchAlgorithmException e) {
            throw new CMSException("NoSuchAlgorithmException creating " + alg +
                               " cipher using JCE provider: " + cipherJceProvider.getName());
        } catch (NoSuchPaddingException e) {
            throw new CMSException("Invalid cipher padding " + alg +
                               " for JCE provider: " + cipherJceProvider.getName());
        } catch (InvalidKeyException e) {
            throw new CMSException("Invalid key for cipher operation using JCE provider: " +
                               cipherJceProvider.getName());
        } catch (IllegalBlockSizeException e) {
            throw new CMSException("IllegalBlockSizeException creating cipher " + alg +
                               " using JCE provider: " + cipherJceProvider.getName());
        } catch (BadPaddingException e) {
            throw new CMSException("BadPaddingException creating cipher " + alg +
                               " using JCE provider: " + cipherJceProvider.getName());
        }
        return result;
    }

	/**
	 * Takes the private key and the optional JCE provider from the container; a container without
	 * a private key is rejected before any cipher is created.
	 */
	@Override
	public byte[] decrypt(KeyContainer decryptionKey) throws CMSException {
		byte[] result = null;
		PrivateKey key = decryptionKey.getPrivateKey();
		Provider cfc = decryptionKey.getCipherJceProvider();
		if (key != null) {
			result = decryptKey(key, cfc);
		} else {
			throw new CMSException("Invalid decryptionKey for KeyTransRecipientInfoImpl, expected PrivateKey.");
		}
		return result;
	}

    /**
     * Replaces the spec for later buildRecipientInfo calls and EngineFactory-based decryption; the
     * provider-based path never reads it.
     */
    @Override
    public void setParamSpec(AlgorithmParameterSpec parameterSpec) {
        paramSpec = parameterSpec;
    }
	
	
	
}
