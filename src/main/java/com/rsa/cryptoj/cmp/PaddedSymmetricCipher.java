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

public class PaddedSymmetricCipher extends JSAFE_SymmetricCipher {
    public PaddedSymmetricCipher(CryptoModule cryptoModule, SymmCipher cip, CipherSpec cipherSpec) throws JSAFE_UnimplementedException {
        super(cryptoModule, cip, cipherSpec);
    }
    
    @Override
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException
    {
        // The encoding is built from the current IV, then the key length in bytes, then the
        // feedback size converted to bits.
        u.b(y);

        if (null != w) {
            u.a(w.getKeyData().length);
        }
        
        // Feedback size is in bytes, so a 16-byte feedback is written as 128; zero or less writes
        // no feedback field.
        if (0 < v.getFeedbackSize()) {
            u.b(v.getFeedbackSize()*8);           
        }
        
        return u.e();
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
    protected byte[] a (SecretKey key, SecureRandom random) 
        throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException
    {
        
        // In these states an IV set while the cipher was not ready is held in x; it is moved into
        // y so init uses it, then dropped.
        if ((j == 5) || (j == 9) || (j == 4)
            || (j == 8)) {
            if (x != null) {
                y = new byte[x.length];
                System.arraycopy(x, 0, y, 0, x.length);
                x = null;
            }
        }
        
        // ISO10126 padding fills with random bytes, so encryption cannot start without a random
        // source.
        if ((null == random) && isIso10126Padding())
            throw new JSAFE_InvalidUseException("Padding scheme requires a random.");
        
        z = random;
        // A clone is kept so later changes to, or clearing of, the caller's key do not affect this
        // cipher.
        w = (SecretKey)key.clone();
        
        try {
            // The caller's key is validated after the clone is taken; a failure still leaves w set
            // to the clone.
            KeyValidator.validate(3, t, key);
        } catch (InvalidKeyException ike) {
            throw new JSAFE_InvalidKeyException(ike);
        }
        
    // Init runs now only if an IV exists or none is needed; otherwise state 3 records that init
    // waits for an IV.
    if (((y != null) && (y.length != 0)) || !v.isIVRequired()) {
            try {
                v.init(1, w, a(), z );
                j = 2;
            } catch (InvalidAlgorithmParameterException iape) {
                throw new JSAFE_InvalidUseException(iape);
            } catch (InvalidKeyException ike) {
                throw new JSAFE_InvalidKeyException(ike);
            }
    } else
        j = 3;
        
        return null;
    }
    
    @Override
    public byte[] b (SecretKey key, SecureRandom random) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_IVException {

        if ((j == 5) || (j == 9) || (j == 4)
            || (j == 8)) {
          if (x != null) {
             // Unlike the encrypt path, this copies into the existing y, so y must already exist
             // and be at least as long as x.
             System.arraycopy(x,0,y,0,x.length);
             x = null;
          }
        }

      z = random;
      w = (SecretKey)key.clone();

      if (((y != null) && (y.length != 0)) || !v.isIVRequired()) {
            AlgInputParams algParams = null;
            // Algorithm parameters are passed only when u.h() is false; otherwise init receives
            // null.
            if (!u.h())
                algParams = a();
            
            v.init(2, w, algParams, z);
            // State 6 marks decryption ready; state 7 means it still waits for an IV.
            j = 6;
      } else j = 7;

      return null;
    }
    
    private boolean isIso10126Padding() {
        return (null != u.l()) && u.l().equalsIgnoreCase("ISO10126Padding");
    }
    
    @Override
    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        SensitiveData.clear(y);
        SensitiveData.clear(x);
        
        if (null != w)
            w.clearSensitiveData();
        
        // State resets to 1 so the cleared key and IV cannot be used without a new init.
        j = 1;
    }
}
