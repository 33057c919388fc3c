/*
 * Converts secret keys to and from a SecretKeyInfo ASN.1 structure. The algorithm name is stored
 * as UTF-16BE bytes in the algorithm field and the key bytes as an octet string. createSecretKey
 * joins decoding to key construction: it decodes name and bytes, builds an empty key through
 * JsafeSecretKeyFactory, loads the bytes and then clears the decoded copy. Parse failures are
 * reported as JSAFE_InvalidKeyException.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.SensitiveData;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * ASN1 BER encoding/decoding for secret keys
 */
public class SecretKeyCodec implements Serializable, Cloneable {
    private static final String ENCODE_ERROR_MESSAGE = "Could not BER encode the secret key.";
    private static final String DECODE_ERROR_MESSAGE = "Could not decode secret key from BER.";
    private static final Charset UTF16BE_CHARSET = Charset.forName("UTF-16BE");
    
    /**
     * Returns the key bytes and passes the decoded algorithm name back through the one-element
     * array, which is why any other array length is rejected.
     */
    public static byte[] decodeSecretKey(String[] algorithm, byte[] secretKeyBER, int secretKeyBERLen) throws JSAFE_InvalidKeyException {

        if (algorithm == null || algorithm.length != 1) {
            throw new JSAFE_InvalidKeyException(DECODE_ERROR_MESSAGE);
        }
        
        byte[] secretKey;        
        try {
            ASN1Node secretKeyInfo= Asn1Builder.decode("SecretKeyInfo", secretKeyBER, secretKeyBERLen);
            BerOctetString dummySecretKey= (BerOctetString) secretKeyInfo.get("secretKey");
            ASN1Node genericSecretKeyAlgorithm = secretKeyInfo.get("secretKeyAlgorithm");
            byte[] oidArr = ((BerOctetString)genericSecretKeyAlgorithm.get("algorithm")).getValue();
            // The algorithm field's octets are read as UTF-16BE text, reversing how
            // encodeSecretKey writes the name.
            algorithm[0] = UTF16BE_CHARSET.decode(ByteBuffer.wrap(oidArr)).toString();

            // When the secretKey field is absent, an empty array is returned instead of null.
            secretKey= new byte[0];
            if( null != dummySecretKey) {
                secretKey = dummySecretKey.getValue();
            }
        }
        catch (AsnParseException ape) {
            throw new JSAFE_InvalidKeyException(DECODE_ERROR_MESSAGE);
        }
        return secretKey;
    }
    
    /**
     * Constructs a BER encoded secret key with information for algorithm
     * @throws JSAFE_InvalidKeyException
     */
    public static byte[] encodeSecretKey(String algorithmName,  byte[] keyData) throws JSAFE_InvalidKeyException {
        
        try {
            // UTF-16BE takes two bytes per ASCII character and writes no byte-order mark, so "AES"
            // is stored as pairs of bytes matching what decodeSecretKey expects.
            byte[] oid = UTF16BE_CHARSET.encode(algorithmName).array();

            BerOctetString secretKey= new BerOctetString(keyData);

            // The algorithm identifier is an inner pair of the name bytes and null, followed by
            // the key octet string.
            ASN1Node secretKeyInfo = Asn1Builder.build("SecretKeyInfo", new Object[] {
            		new Object[] {
            	        oid, null
                    },
                    secretKey,
            });
            return Asn1Builder.encode(secretKeyInfo);          
        } 
        catch (AsnParseException ape) {
            throw new JSAFE_InvalidKeyException(ENCODE_ERROR_MESSAGE);
        }
    }
    
    
    /**
     * Constructs new JSAFE_SecretKey object of the algorithm decoded from the BER;
     * secret key data is decoded from BER and sent to setSecretKeyData to regenerate secret key.
     * @throws JSAFE_InvalidKeyException
     */
    public static JSAFE_SecretKey createSecretKey(CryptoModule cryptoModule, byte[] secretKeyBER, int secretKeyBERLen) throws JSAFE_InvalidKeyException {
        String[] algorithm = new String[1];        
        // A decoding failure surfaces here as JSAFE_InvalidKeyException before any key object is
        // built.
        byte[] secretKey = decodeSecretKey(algorithm, secretKeyBER, secretKeyBERLen);
        
        try {
            // An algorithm name the factory does not support becomes JSAFE_InvalidKeyException,
            // like an invalid key length reported by setSecretKeyData.
            JSAFE_SecretKey returnKey = JsafeSecretKeyFactory.newSecretKey(algorithm[0], cryptoModule);
            returnKey.setSecretKeyData(secretKey, 0, secretKey.length);
            return returnKey;
        } catch (JSAFE_UnimplementedException cue) {
            throw new JSAFE_InvalidKeyException(cue);
        } catch (JSAFE_InvalidParameterException jipe) {
            throw new JSAFE_InvalidKeyException(jipe);          
        } finally {
        	// The decoded key bytes are wiped whether loading succeeds or throws.
        	SensitiveData.clear(secretKey);
        }
    }
}
