package com.rsa.jsafe;

import com.rsa.cryptoj.cmp.AlgorithmCode;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class contains data relating to an asymmetric key pair
 * that is to be constructed or has been generated.  It is
 * mainly of use in the key generation process to specify what
 * kind of keys are desired from the implementation.</p>
 * <p>Each individual key component (private/public) is supplied
 * with its own set of attributes.</p>
 */
@Deprecated
public class JSAFE_KeyAttributes {
    /**
     * <p>The key resides on a token and is tagged as such.</p>
     */
    @Deprecated
    public static final int TF_RESIDE_ON_TOKEN  = 1;
    
    /**
     * <p>The key is flagged as private.</p>
     */
    @Deprecated
    public static final int TF_PRIVATE = 2;
    
    /**
     * <p>Generate a key for digital signatures.</p>
     */
    @Deprecated
    public static final int CF_DIGITAL_SIGNATURE = 256;
    
    /**
     * <p>Generate a key for digital non-repudiation.</p>
     */
    @Deprecated
    public static final int CF_NON_REPUDIATION = 128;
    
    /**
     * <p>Generate a key for transport.</p>
     */    
    @Deprecated
    public static final int CF_KEY_ENCIPHERMENT = 64;

    /**
     * <p>Generate a data encipherment key.</p>
     */
    @Deprecated
    public static final int CF_DATA_ENCIPHERMENT = 32;
    
    /**
     * <p>Generate a key for key agreement.</p>
     */
    @Deprecated
    public static final int CF_KEY_AGREEMENT = 16;
    
    /** 
     * <p>Generate a key for signing other keys or <code>Certificate</code>s.</p>
     */
    @Deprecated
    public static final int CF_KEY_CERT_SIGN = 8;
    
    /**
     * <p>Generate a key for signing <code>CertificateRevocationList</code>s
     * (CRLs).</p>
     */
    @Deprecated
    public static final int CF_CRL_SIGN = 4;
    
    /**
     * <p>Generate a key for encipherment only.</p>
     */
    @Deprecated
    public static final int CF_ENCIPHER_ONLY = 2;
    
    /**
     * <p>Generate a key for decipherment only.</p>
     */
    @Deprecated
    public static final int CF_DECIPHER_ONLY = 1;
    
    /**
     * <p>The key token flags.</p>
     */
    @Deprecated
    public int tokenFlag;
    
    /**
     * <p>The key usage flags.</p>
     */
    @Deprecated
    public int keyUsage;
    
    /**
     * <p>The date and time indicating the beginning of the valid period
     * for the key.</p>
     */
    @Deprecated
    public long start;
    
    /**
     * <p>The date and time indicating the ending of the valid period
     * for the key.</p>
     */
    @Deprecated
    public long end;
    
    /**
     * <p>Constructor.</p>
     */
    @Deprecated
    public JSAFE_KeyAttributes(int tokenFlag, int keyUsage,
                     long start, long end) {
        this.tokenFlag = tokenFlag;
        this.keyUsage = keyUsage;
        this.start = start;
        this.end = end;
    }
    
    /**
     * This method combines a pair of {@code JSAFE_KeyAttributes} objects 
     * into a list of {@code AlgorithmCode} objects.
     *
     * @param privateKeyAttr the private key attributes to combine
     * @param publicKeyAttr the public key attributes to combine
     * @return a list of AlgorithmCode objects, or null if both are null
     */
    static List<AlgorithmCode> combineFlags(JSAFE_KeyAttributes privateKeyAttr, JSAFE_KeyAttributes publicKeyAttr) {
    	// Returns null rather than an empty list when neither attribute set is given, so callers
    	// can skip applying flags entirely; one null argument is treated as all-zero flags and
    	// usage.
    	if (privateKeyAttr == null && publicKeyAttr == null) return null;
 		
    	List<AlgorithmCode> flags = new ArrayList<>();
    	// Missing attribute sets contribute zero, so only the non-null side can turn a bit on
    	// below.
    	int pvtFlags = 0, pvtUsage = 0, pubFlags = 0, pubUsage = 0;
    	if (privateKeyAttr != null) {
    		pvtFlags = privateKeyAttr.getTokenFlag();
    		pvtUsage = privateKeyAttr.getKeyUsage();
    	}
    	
    	if (publicKeyAttr != null) {
    		pubFlags = publicKeyAttr.getTokenFlag();
    		pubUsage = publicKeyAttr.getKeyUsage();
    	}
		/* attribute 354 is set unless either key is flagged private */
		if ((pvtFlags & JSAFE_KeyAttributes.TF_PRIVATE) != JSAFE_KeyAttributes.TF_PRIVATE && (pubFlags & JSAFE_KeyAttributes.TF_PRIVATE) != JSAFE_KeyAttributes.TF_PRIVATE) {
			flags.add(new AlgorithmCode(354, true)); 
		} else {
			flags.add(new AlgorithmCode(354, false)); 
		}
		/* any signing usage sets attributes 266 and 267 */
		if ((pvtUsage & JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE) == JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE || (pubUsage & JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE) == JSAFE_KeyAttributes.CF_DIGITAL_SIGNATURE) {
        	flags.add(new AlgorithmCode(266, true));
        	flags.add(new AlgorithmCode(267, true));
		} else if ((pvtUsage & JSAFE_KeyAttributes.CF_NON_REPUDIATION) == JSAFE_KeyAttributes.CF_NON_REPUDIATION || (pubUsage & JSAFE_KeyAttributes.CF_NON_REPUDIATION) == JSAFE_KeyAttributes.CF_NON_REPUDIATION) {
        	flags.add(new AlgorithmCode(266, true));
			flags.add(new AlgorithmCode(267, true));
		} else if ((pvtUsage & JSAFE_KeyAttributes.CF_KEY_CERT_SIGN) == JSAFE_KeyAttributes.CF_KEY_CERT_SIGN || (pubUsage & JSAFE_KeyAttributes.CF_KEY_CERT_SIGN) == JSAFE_KeyAttributes.CF_KEY_CERT_SIGN) {
        	flags.add(new AlgorithmCode(266, true));
			flags.add(new AlgorithmCode(267, true));
		} else if ((pvtUsage & JSAFE_KeyAttributes.CF_CRL_SIGN) == JSAFE_KeyAttributes.CF_CRL_SIGN || (pubUsage & JSAFE_KeyAttributes.CF_CRL_SIGN) == JSAFE_KeyAttributes.CF_CRL_SIGN) {
        	flags.add(new AlgorithmCode(266, true));
			flags.add(new AlgorithmCode(267, true));
		}
		
		/* key encipherment sets attribute 262 */
		if ((pvtUsage & JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT || (pubUsage & JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) {
			flags.add(new AlgorithmCode(262, true));
		}
		/* data encipherment sets 260 and 261, encipher only sets 260, decipher only sets 261 */
		if ((pvtUsage & JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT || (pubUsage & JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) {
			flags.add(new AlgorithmCode(260, true));
			flags.add(new AlgorithmCode(261, true));
		} else if ((pvtUsage & JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) == JSAFE_KeyAttributes.CF_ENCIPHER_ONLY || (pubUsage & JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) == JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) {
			flags.add(new AlgorithmCode(260, true));
			flags.add(new AlgorithmCode(261, false));
		} else if ((pvtUsage & JSAFE_KeyAttributes.CF_DECIPHER_ONLY) == JSAFE_KeyAttributes.CF_DECIPHER_ONLY || (pubUsage & JSAFE_KeyAttributes.CF_DECIPHER_ONLY) == JSAFE_KeyAttributes.CF_DECIPHER_ONLY) {
			flags.add(new AlgorithmCode(260, false));
			flags.add(new AlgorithmCode(261, true));
		}
    	return flags;
    }
    
    /**
     * Single-key form of combineFlags. It returns null for a null argument and never adds the
     * signing attributes 266/267, whatever the usage bits hold.
     */
    static List<AlgorithmCode> toFlags(JSAFE_KeyAttributes keyAttr) {
    	if (keyAttr == null) return null;
    	List<AlgorithmCode> flags = new ArrayList<>();
    	int tokenFlag = keyAttr.getTokenFlag();
    	int keyUsage = keyAttr.getKeyUsage();
    	/* attribute 354 is set unless the key is flagged private */
		if ((tokenFlag & JSAFE_KeyAttributes.TF_PRIVATE) == JSAFE_KeyAttributes.TF_PRIVATE) {
			flags.add(new AlgorithmCode(354, false)); 
		} else {
			flags.add(new AlgorithmCode(354, true)); 
		}
    	/* key encipherment sets attribute 262 */
		if ((keyUsage & JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_KEY_ENCIPHERMENT) {
			flags.add(new AlgorithmCode(262, true));
		}
		/* data encipherment sets 260 and 261, encipher only sets 260, decipher only sets 261 */
		if ((keyUsage & JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) == JSAFE_KeyAttributes.CF_DATA_ENCIPHERMENT) {
			flags.add(new AlgorithmCode(260, true));
			flags.add(new AlgorithmCode(261, true));
		} else if ((keyUsage & JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) == JSAFE_KeyAttributes.CF_ENCIPHER_ONLY) {
			flags.add(new AlgorithmCode(260, true));
			flags.add(new AlgorithmCode(261, false));
		} else if ((keyUsage & JSAFE_KeyAttributes.CF_DECIPHER_ONLY) == JSAFE_KeyAttributes.CF_DECIPHER_ONLY) {
			flags.add(new AlgorithmCode(260, false));
			flags.add(new AlgorithmCode(261, true));
		}
    	return flags;
    }
    
    private int getKeyUsage() {
    	return this.keyUsage;
    }
    
    private int getTokenFlag() {
    	return this.tokenFlag;
    }
    
}
