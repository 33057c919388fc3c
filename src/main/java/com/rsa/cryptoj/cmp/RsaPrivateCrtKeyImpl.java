/*
 * Presents an RSA private key held by a crypto module as a JCE RSAPrivateCrtKey. The modulus and
 * private exponent are always read, but every CRT value, including the public exponent, is
 * returned only when the module key reports CRT info, and is null otherwise. The encoding passes
 * the algorithm name given at construction, and a nested subclass adds PKCS#11 key-ID lookup and
 * device deletion.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

class RsaPrivateCrtKeyImpl extends NativePrivateKeyHolder
  implements RSAPrivateCrtKey
{
  /**
   * Always uses the three-argument holder constructor, so getAlgorithm reports the factory's
   * algorithm string unless that string was null.
   */
  RsaPrivateCrtKeyImpl(PrivateKey key, String algorithm, CryptoModule device)
  {
    super(key, algorithm, device);
  }
  



  /**
   * Reads N as unsigned big-endian, so bytes 0x00 0xC5 give 197 and a leading 0xFF never turns the
   * value negative.
   */
  public BigInteger getModulus()
  {
    // Every RSA private key has a modulus, with or without CRT info.
    return new BigInteger(1, ((RSAPrivateKey)this.key).getN().toOctetString());
  }
  
  public BigInteger getPrivateExponent() {
    // The private exponent, like the modulus, is returned with or without CRT info.
    return new BigInteger(1, ((RSAPrivateKey)this.key).getD().toOctetString());
  }
  


  public BigInteger getPublicExponent()
  {
    // The public exponent is grouped with the CRT values: without CRT info it is null, even though
    // the modulus above is still returned.
    if (((RSAPrivateKey)this.key).hasCRTInfo()) {
      return new BigInteger(1, ((RSAPrivateKey)this.key).getE().toOctetString());
    }
    return null;
  }
  
  public BigInteger getPrimeP() {
    // Each CRT component is re-checked on every call rather than cached, so the answer follows the
    // module key's current state.
    if (((RSAPrivateKey)this.key).hasCRTInfo()) {
      return new BigInteger(1, ((RSAPrivateKey)this.key).getP().toOctetString());
    }
    return null;
  }
  
  public BigInteger getPrimeQ() {
    if (((RSAPrivateKey)this.key).hasCRTInfo()) {
      return new BigInteger(1, ((RSAPrivateKey)this.key).getQ().toOctetString());
    }
    return null;
  }
  
  public BigInteger getPrimeExponentP() {
    if (((RSAPrivateKey)this.key).hasCRTInfo()) {
      return new BigInteger(1, ((RSAPrivateKey)this.key).getExpP().toOctetString());
    }
    return null;
  }
  
  public BigInteger getPrimeExponentQ() {
    if (((RSAPrivateKey)this.key).hasCRTInfo()) {
      return new BigInteger(1, ((RSAPrivateKey)this.key).getExpQ().toOctetString());
    }
    return null;
  }
  
  public BigInteger getCrtCoefficient() {
    if (((RSAPrivateKey)this.key).hasCRTInfo()) {
      return new BigInteger(1, ((RSAPrivateKey)this.key).getCoeff().toOctetString());
    }
    return null;
  }
  
  public byte[] getEncoded()
  {
    // The algorithm name is passed to the encoder along with the key.
    return KeyDecoder.encode((RSAPrivateKey)this.key, getAlgorithm());
  }
  
  /**
   * The factory uses this class for any Pkcs11PrivateKey whether or not it has CRT info, and for
   * CRT keys on a PKCS#11 module, so its CRT getters can return null.
   */
  static final class RsaPkcs11PrivateCrtKey extends RsaPrivateCrtKeyImpl implements PKCS11Key
  {
    public RsaPkcs11PrivateCrtKey(PrivateKey key, String algorithm, CryptoModule device) {
      super(key, algorithm, device);
    }
    
    public byte[] getManufacturerId() {
      return ((com.rsa.crypto.ncm.key.j)this.key).getManufacturerID();
    }
    



    public byte[] getKeyId()
      throws SecurityException
    {
      com.rsa.crypto.ncm.key.j nativeKey = (com.rsa.crypto.ncm.key.j)this.key;
      
      try
      {
        // The device's raw key ID is combined with the private-key class and the RSA key type.
        return KeyAttributes.formatKeyId(nativeKey.getKeyID(), KeyAttributes.privateKeyClass(), KeyAttributes.rsaKeyType());
      } catch (CryptoException ex) {
        // The checked CryptoException becomes the unchecked SecurityException declared by
        // PKCS11Key.
        throw new SecurityException(ex);
      }
    }
    
    public void delete() throws SecurityException {
      com.rsa.crypto.ncm.key.j nativeKey = (com.rsa.crypto.ncm.key.j)this.key;
      
      try
      {
        nativeKey.deleteKeyFromDevice();
      } catch (CryptoException ex) {
        throw new SecurityException(ex);
      }
    }
    
    public byte[] getEncoded() {
      // Hands the plain encoding and this key to Pkcs11KeyUtil.ensureEncoded for the final bytes.
      return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(), this);
    }
    


    public String getFormat()
    {
      // Tests the plain encoding, so a key whose values cannot be encoded reports PKCS11Key
      // instead of PKCS#8.
      if (super.getEncoded() != null) {
        return super.getFormat();
      }
      return "PKCS11Key";
    }
  }
}
