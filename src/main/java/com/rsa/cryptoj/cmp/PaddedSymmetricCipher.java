package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import com.rsa.jsafe.provider.SensitiveData;

public class PaddedSymmetricCipher extends JSAFE_SymmetricCipher {
    public PaddedSymmetricCipher(CryptoModule cryptoModule, SymmCipher cip, CipherSpec cipherSpec) throws JSAFE_UnimplementedException {
        super(cryptoModule, cip, cipherSpec);
    }
    
    @Override
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException
    {
        // The encoding is built from the current IV, then the key length in bytes, then the
        // feedback size converted to bits.
        cipherSpec.setIv(iv);

        if (null != secretKey) {
            cipherSpec.setKeySize(secretKey.getKeyData().length);
        }
        
        // Feedback size is in bytes, so a 16-byte feedback is written as 128; zero or less writes
        // no feedback field.
        if (0 < symmCipher.getFeedbackSize()) {
            cipherSpec.setFeedbackSize(symmCipher.getFeedbackSize()*8);           
        }
        
        return cipherSpec.encodeAlgorithmId();
    }

    /**
     * This method return a clone of this object.
     * @exception CloneNotSupportedException Cannot Clone the object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }
    
    @Override
    protected byte[] prepareEncrypt(SecretKey key, SecureRandom random) 
        throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException
    {
        
        // In these states an IV set while the cipher was not ready is held in savedIv; it is moved
        // into iv so init uses it, then dropped.
        if ((state == STATE_ENCRYPTED) || (state == STATE_DECRYPTED) || (state == STATE_ENCRYPTING)
            || (state == STATE_DECRYPTING)) {
            if (savedIv != null) {
                iv = new byte[savedIv.length];
                System.arraycopy(savedIv, 0, iv, 0, savedIv.length);
                savedIv = null;
            }
        }
        
        // ISO10126 padding fills with random bytes, so encryption cannot start without a random
        // source.
        if ((null == random) && isIso10126Padding())
            throw new JSAFE_InvalidUseException("Padding scheme requires a random.");
        
        secureRandom = random;
        // A clone is kept so later changes to, or clearing of, the caller's key do not affect this
        // cipher.
        secretKey = (SecretKey)key.clone();
        
        try {
            // The caller's key is validated after the clone is taken; a failure still leaves secretKey
            // set to the clone.
            CipherInitializer.validate(3, cryptoModule, key);
        } catch (InvalidKeyException ike) {
            throw new JSAFE_InvalidKeyException(ike);
        }
        
    // Init runs now only if an IV exists or none is needed; otherwise state 3 records that init
    // waits for an IV.
    if (((iv != null) && (iv.length != 0)) || !symmCipher.isIVRequired()) {
            try {
                symmCipher.init(1, secretKey, getAlgParams(), secureRandom );
                state = STATE_ENCRYPT_READY;
            } catch (InvalidAlgorithmParameterException iape) {
                throw new JSAFE_InvalidUseException(iape);
            } catch (InvalidKeyException ike) {
                throw new JSAFE_InvalidKeyException(ike);
            }
    } else
        state = STATE_ENCRYPT_REINIT;
        
        return null;
    }
    
    @Override
    public byte[] prepareDecrypt(SecretKey key, SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {

        if ((state == STATE_ENCRYPTED) || (state == STATE_DECRYPTED) || (state == STATE_ENCRYPTING)
            || (state == STATE_DECRYPTING)) {
          if (savedIv != null) {
             // Unlike the encrypt path, this copies into the existing iv, so iv must already
             // exist and be at least as long as savedIv.
             System.arraycopy(savedIv,0,iv,0,savedIv.length);
             savedIv = null;
          }
        }

      secureRandom = random;
      secretKey = (SecretKey)key.clone();

      if (((iv != null) && (iv.length != 0)) || !symmCipher.isIVRequired()) {
            AlgInputParams algParams = null;
            // Algorithm parameters are passed only when isIvNotUsed() is false; otherwise init receives
            // null.
            if (!cipherSpec.isIvNotUsed())
                algParams = getAlgParams();
            
            symmCipher.init(2, secretKey, algParams, secureRandom);
            // State 6 marks decryption ready; state 7 means it still waits for an IV.
            state = STATE_DECRYPT_READY;
      } else state = STATE_DECRYPT_REINIT;

      return null;
    }
    
    private boolean isIso10126Padding() {
        return (null != cipherSpec.getPaddingScheme()) && cipherSpec.getPaddingScheme().equalsIgnoreCase("ISO10126Padding");
    }
    
    @Override
    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        SensitiveData.clear(iv);
        SensitiveData.clear(savedIv);
        
        if (null != secretKey)
            secretKey.clearSensitiveData();
        
        // State resets to 1 so the cleared key and IV cannot be used without a new init.
        state = STATE_CREATED;
    }
}
