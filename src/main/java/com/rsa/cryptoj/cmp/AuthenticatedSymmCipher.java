package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

// Wrapper cipher that routes the first authDataLen bytes passed to update() into the AAD input.
public class AuthenticatedSymmCipher implements SymmCipher
{
  private SymmCipher cipher;

  /**
   * A value of -1 means no AAD length is set. In that case every update() byte goes to the wrapped
   * cipher as data.
   */
  private long authDataLength = -1;
  private long authDataProcessed = 0;

  /**
   * Wraps the given cipher.
   * @param cipher The wrapped cipher.
   */
  public AuthenticatedSymmCipher( SymmCipher cipher )
  {
    this.cipher = cipher;
  }

  public CryptoModule getCryptoModule()
  {
    // Always returns null rather than the wrapped cipher's module.
    return null;
  }

  public AlgorithmParams getAlgorithmParams()
  {
    // This changes the wrapped cipher's parameter object in place, so its "iv" entry now holds the
    // extended value.
    AlgInputParams algParams = (AlgInputParams)cipher.getAlgorithmParams();

    byte[] iv = (byte[])algParams.get("iv");
    // The IV grows by 8 bytes: byte 0 stays, then the AAD length as 8 bytes, then IV bytes 1
    // onward. For example, a 12-byte IV becomes 20 bytes.
    byte[] newIV = new byte[iv.length + 8];

    // first IV byte
    newIV[0] = iv[0];

    // 8-byte authDataLen
    ByteUtils.writeLong(authDataLength, newIV, 1);

    // remaining IV
    System.arraycopy(iv, 1, newIV, 9, iv.length - 1);

    algParams.set("iv", newIV);

    return algParams;
  }

  public int getBlockSize()
  {
    return cipher.getBlockSize();
  }

  public int getMaxInputLen()
  {
    return cipher.getMaxInputLen();
  }

  public int getOutputSize( int i )
  {
    return cipher.getOutputSize( i );
  }

  public String getAlg()
  {
    return cipher.getAlg();
  }

  public void init( int i, Key key, AlgorithmParams algorithmParams, SecureRandom secureRandom ) throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // The AAD length must be taken before the wrapped cipher starts, so the first update() call
    // already routes bytes correctly.
    setAuthParams( (AlgInputParams)algorithmParams );

    cipher.init(i, key, algorithmParams, secureRandom);
  }

  public void reInit( AlgorithmParams algorithmParams )
  {
    setAuthParams( (AlgInputParams)algorithmParams );

    cipher.reInit( algorithmParams );
  }

  private void setAuthParams(AlgInputParams algParams )
  {
    resetAuthState();

    Object obj = algParams.get("authDataLen");
    // An "authDataLen" value of a type other than Long fails this cast.
    authDataLength = obj == null ? -1 : (Long)obj;
  }

  /**
   * Implementation of the SymmCipher update method. While an AAD length is set and not yet
   * reached, the input bytes are counted and passed to the cipher's updateAAD() method; the
   * rest is passed to the cipher's update() method.
   */
  public int update( byte[] in, int start, int length, byte[] out, int outputOffset )
  {
    if( authDataLength != -1 )
    {
      // some auth data is still expected
      if( authDataLength - authDataProcessed > 0 )
      {
        // Input that fits inside the remaining AAD is consumed entirely. It produces no output, so
        // 0 is returned.
        if( length <= (authDataLength - authDataProcessed) )
        {
          // all of the input is auth data
          cipher.updateAAD( in, start, length );

          authDataProcessed += length;
          return 0;
        }

        // input exceeds the remaining auth data, so split it
        int authDataRequired = (int)(authDataLength - authDataProcessed );

        cipher.updateAAD( in, start, authDataRequired );

        // skip the auth data part for the cipher.update() call below
        authDataProcessed += authDataRequired;

        // The AAD bytes are skipped, so only the bytes after them reach update(). For example,
        // with 16 AAD bytes expected and 20 given, 4 bytes are encrypted.
        start += authDataRequired;
        length -= authDataRequired;
      }
    }

    //any further data is all data that can be encrypted
    return cipher.update( in, start, length, out, outputOffset );
  }

  // Explicit AAD input is passed straight to the cipher, checked against the AAD length if one is set.
  public void updateAAD( byte[] in, int start, int length )
  {
    if( authDataLength != -1 )
    {
      //too much data supplied
      if( length + authDataProcessed > authDataLength )
        throw new IllegalStateException( "Too much authenticated data was input." );
    }

    cipher.updateAAD( in,start,length );

    // only count auth data when an AAD length is set
    if( authDataLength != -1 )
      authDataProcessed += length;
  }

  public int doFinal( byte[] in, int start, int length, byte[] out, int outputOffset ) throws BadPaddingException, IllegalBlockSizeException
  {

    if( authDataLength != -1 )
    {
      // Finishing before the declared AAD has arrived is refused, and the wrapped cipher is not
      // finalised.
      if( authDataProcessed < authDataLength )
      {
        //not enough data supplied
        throw new IllegalBlockSizeException( "Insufficient authenticated data." );
      }
    }

    int length1 = cipher.doFinal( in, start, length, out, outputOffset );

    // handle final state here
    resetAuthState();

    return length1;
  }

  private void resetAuthState()
  {
    // authDataLength is kept; only the processed count is reset
    authDataProcessed = 0;
  }

  public int doFinal( byte[] out, int outputOffset ) throws BadPaddingException, IllegalBlockSizeException
  {
    if( authDataLength != -1 )
    {
      if( authDataProcessed < authDataLength )
      {
        //not enough data supplied
        throw new IllegalBlockSizeException( "Insufficient authenticated data." );
      }
    }

    int len = cipher.doFinal( out, outputOffset );
    resetAuthState();
    return len;
  }

  public void clearSensitiveData()
  {
    resetAuthState();
    cipher.clearSensitiveData();
  }

  public Object clone()
  {
    try
    {
      // The copy gets its own clone of the wrapped cipher.
      AuthenticatedSymmCipher copy = (AuthenticatedSymmCipher)super.clone();
      copy.cipher = (SymmCipher)cipher.clone();
      return copy;
    }
    catch( CloneNotSupportedException exception )
    {
      throw new Error( "Clone not supported" );
    }
  }

  public boolean isIVRequired()
  {
    return cipher.isIVRequired();
  }

  public int getFeedbackSize()
  {
    return cipher.getFeedbackSize();
  }
}
