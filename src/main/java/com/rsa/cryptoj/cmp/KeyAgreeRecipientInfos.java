/*
 * Decodes one KeyAgreeRecipientInfo into a list of per-recipient objects. The constructor reads
 * the shared fields once: the originator, the optional UKM, the key agreement algorithm and the
 * key wrap algorithm nested in its parameters. It then builds one KeyAgreeRecipientInfoImpl for
 * each RecipientEncryptedKey, handing every one the same shared values. The static name table
 * decides which agreement OIDs are accepted.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to decode KeyAgreeRecipientInfo, that is store all the recipient info in this object.
 */
public class KeyAgreeRecipientInfos {
	
	private final List<KeyAgreeRecipientInfoImpl> recipientInfos;
	private final static Map<AlgorithmId, String> ALGORITHM_NAMES = buildAlgorithmNames();
	
	public KeyAgreeRecipientInfos(ASN1Node recipientInfoNode, FipsContext cryptoContext) throws CMSException {
		ASN1Node originator = recipientInfoNode.getTagged(Asn1Builder.contextTag(0));
		ASN1Node ukm = recipientInfoNode.getTagged(Asn1Builder.contextTag(1));
		byte[] ukmBytes = null;
		if (ukm != null) {
			ukmBytes = ((BerOctetString) ukm).getValue(); 
		}
		ASN1Node keyEnc = recipientInfoNode.get("keyEncryptionAlgorithm");
		AlgorithmIdentifierParser aip = new AlgorithmIdentifierParser(keyEnc);
		// Any OID missing from ALGORITHM_NAMES gives null here, so unknown agreement schemes are
		// rejected before any recipient is built.
		String keyAgreeAlgName = ALGORITHM_NAMES.get(aip.getAlgorithm());
		if (keyAgreeAlgName == null) {
			throw new CmsParseException("This key agreement algorithm "+ aip.getName() +" is not supported");
		}
		
		// get the algorithm used in the KDF.
		AlgorithmId kdfAlgOid = AlgorithmLookup.getKdfAlgorithm(aip.getAlgorithm());
		// The parameters of the key agreement AlgorithmIdentifier are themselves an encoded
		// AlgorithmIdentifier naming the key wrap algorithm.
		byte[] keyEncryptionAlgorithm = aip.getParameters();
		ASN1Node keyEncryptionNode = Asn1Builder.decode("AlgorithmIdentifier", keyEncryptionAlgorithm, 0);
		AlgorithmIdentifierParser aip2 = new AlgorithmIdentifierParser(keyEncryptionNode);
		String keyWrapAlgorithm = AlgorithmLookup.getName(aip2.getAlgorithm(), null);
		AlgorithmId keyWrapOID = aip2.getAlgorithm();
		// Stays 0 unless the wrap algorithm is RC2.
		int rc2Version = 0;
		if (keyWrapOID == AlgorithmId.RC2_WRAP) {
			// we need to calculate the RC2Version from the RC2 parameters
			byte[] rc2ParamBytes = aip2.getParameters(); 
			// The RC2 wrap parameter is an integer version code, turned into an effective key size
			// in bits.
			ASN1Node temp = Asn1Builder.decode(AsnUniversalType.INTEGER, rc2ParamBytes);
			int rc2ParamValue = ((AsnInteger)temp).intValue();
			rc2Version = Rc2VersionCodes.toEffectiveKeyBits(rc2ParamValue);
		}
		recipientInfoNode = recipientInfoNode.get("recipientEncryptedKeys");
		int size = recipientInfoNode.size();
		recipientInfos = new ArrayList<KeyAgreeRecipientInfoImpl>(size);
		// Entries are added in encoded order, so list index i matches the i-th
		// RecipientEncryptedKey.
		for (int i= 0; i < size; i++) {
			ASN1Node temp = recipientInfoNode.get(i);
			recipientInfos.add(new KeyAgreeRecipientInfoImpl(originator, keyAgreeAlgName, ukmBytes, kdfAlgOid, keyWrapAlgorithm, keyWrapOID, rc2Version, temp, cryptoContext));
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<KeyAgreeRecipientInfoImpl> getRecipientInfos() {
		return recipientInfos;
	}
	
	private static Map<AlgorithmId,String> buildAlgorithmNames() {
		Map<AlgorithmId, String> algorithmNames = new HashMap<AlgorithmId, String>();
		
		algorithmNames.put(AlgorithmId.ECDH_SCHEME_1, "ECDH");
		algorithmNames.put(AlgorithmId.ECDH_SCHEME_2, "ECDH");
		algorithmNames.put(AlgorithmId.ECDH_SCHEME_3, "ECDH");
		algorithmNames.put(AlgorithmId.ECDH_SCHEME_4, "ECDH");
		algorithmNames.put(AlgorithmId.ECDH_SCHEME_5, "ECDH");
		algorithmNames.put(AlgorithmId.ECDHC_SCHEME_1, "ECDHC");
		algorithmNames.put(AlgorithmId.ECDHC_SCHEME_2, "ECDHC");
		algorithmNames.put(AlgorithmId.ECDHC_SCHEME_3, "ECDHC");
		algorithmNames.put(AlgorithmId.ECDHC_SCHEME_4, "ECDHC");
		algorithmNames.put(AlgorithmId.ECDHC_SCHEME_5, "ECDHC");
		algorithmNames.put(AlgorithmId.DH_SCHEME_1, "DH");
		algorithmNames.put(AlgorithmId.DH_SCHEME_2, "DH");
		// Wrapped read-only so the shared static table cannot be changed after class
		// initialization.
		return Collections.unmodifiableMap(algorithmNames);
	}
}
