/*
 * Maps an algorithm name to one of four JSAFE key wrapper classes (EC, RSA, DSA or DH). It can
 * create an empty key bound to a crypto module or wrap a key the module already holds. The two new
 * methods take the name as a string and report an unknown name with the checked
 * JSAFE_UnimplementedException. The two wrap methods read the name from the key and throw
 * InvalidKeyException instead.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Factory class for creating JSAFE_Asymmetric keys.
 * 
 * Used for instantiating/wrapping asymmetric keys of the algorithm specified
 */
public class AsymmetricKeyFactory {
    
    /**
     * The rejected name is appended with no space, so "AES" yields "Algorithm not supported:AES".
     */
    private static final String ALGORITHM_NOT_SUPPORTED_MESSAGE =
	    "Algorithm not supported:";
    
    /**
     * Matching is exact and case-sensitive because each test calls equals on a literal, so "rsa"
     * or a null name falls through to the exception.
     */
    public static JSAFE_PublicKey newPublicKey(String algorithm, CryptoModule cryptoModule)
    	throws JSAFE_UnimplementedException {
    	if("EC".equals(algorithm)) {
    		return new EcPublicKey(cryptoModule, algorithm);
    	} else if("RSA".equals(algorithm)) {
    		return new RsaPublicKey(cryptoModule, algorithm);
    	} else if("DSA".equals(algorithm)) {
    		return new DsaPublicKey(cryptoModule, algorithm);
    	} else if("DH".equals(algorithm)
		        || "X942DH".equals(algorithm)) {
    	    // X9.42 DH is mapped to DH keys.
    		return new DhPublicKey(cryptoModule, "DH");
    	} else {
    		throw new JSAFE_UnimplementedException(
    			    ALGORITHM_NOT_SUPPORTED_MESSAGE + algorithm);
    	} 
    }
    
    public static JSAFE_PrivateKey newPrivateKey(String algorithm, CryptoModule cryptoModule)
    	throws JSAFE_UnimplementedException {
    	if("EC".equals(algorithm)) {
    		return new EcPrivateKey(cryptoModule, algorithm);
    	} else if("RSA".equals(algorithm)) {
    		return new RsaPrivateKey(cryptoModule, algorithm);
    	} else if("DSA".equals(algorithm)) {
    		return new DsaPrivateKey(cryptoModule, algorithm);
    	} else if("DH".equals(algorithm)
		        || "X942DH".equals(algorithm)) {
            // X9.42 DH is mapped to DH keys.
    		return new DhPrivateKey(cryptoModule, "DH");
    	} else {
    		throw new JSAFE_UnimplementedException(
    			    ALGORITHM_NOT_SUPPORTED_MESSAGE + algorithm);
    	} 
    }
    
    /**
     * Calls key.getAlg() in each branch, so key must not be null; unlike newPrivateKey, no name
     * string is passed and the constructor gets only the module and the key.
     */
    public static JSAFE_PrivateKey wrapPrivateKey(PrivateKey key, CryptoModule cryptoModule) {
    	if("EC".equals(key.getAlg())) {
    		return new EcPrivateKey(cryptoModule, key);
    	} else if("RSA".equals(key.getAlg())) {
    		return new RsaPrivateKey(cryptoModule, key);
    	} else if("DSA".equals(key.getAlg())) {
    		return new DsaPrivateKey(cryptoModule, key);
    	} else if("DH".equals(key.getAlg())
		        || "X942DH".equals(key.getAlg())) {
            // X9.42 DH is mapped to DH keys.
    		return new DhPrivateKey(cryptoModule, key);
    	} else {
    		// This message starts with "Invalid key", while the other three methods use the shared
    		// prefix.
    		throw new InvalidKeyException("Invalid key " + key.getAlg());
    	} 
    }
    
    public static JSAFE_PublicKey wrapPublicKey(PublicKey key, CryptoModule cryptoModule) {
    	if("EC".equals(key.getAlg())) {
    		return new EcPublicKey(cryptoModule, key);
    	} else if("RSA".equals(key.getAlg())) {
    		return new RsaPublicKey(cryptoModule, key);
    	} else if("DSA".equals(key.getAlg())) {
    		return new DsaPublicKey(cryptoModule, key);
    	} else if("DH".equals(key.getAlg())
		        || "X942DH".equals(key.getAlg())) {
            // X9.42 DH is mapped to DH keys.
    		return new DhPublicKey(cryptoModule, key);
    	} else {
    		throw new InvalidKeyException(
    			    ALGORITHM_NOT_SUPPORTED_MESSAGE + key.getAlg());
    	} 
    }
    
}
