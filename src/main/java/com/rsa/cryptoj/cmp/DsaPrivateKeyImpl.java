/*
 * Presents a DSA private key held by a crypto module as a JCE DSAPrivateKey, encoding it under the
 * DSAX957 name and converting its parameters to DSAParams. A nested subclass adds the PKCS11Key
 * operations for keys on a PKCS#11 device, and the factory picks it for PKCS#11 modules and
 * PKCS#11 private keys.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

class DsaPrivateKeyImpl extends NativePrivateKeyHolder implements DSAPrivateKey
{
  DsaPrivateKeyImpl(PrivateKey key, CryptoModule device) {
    super(key, device);
  }
  
  public byte[] getEncoded() {
    return KeyDecoder.encode("DSAX957", (com.rsa.crypto.DSAPrivateKey)this.key);
  }
  
  public BigInteger getX() {
    return new BigInteger(1, ((com.rsa.crypto.DSAPrivateKey)this.key).getX().toOctetString());
  }
  
  public DSAParams getParams() {
    return DhSpecs.toDsaParams(((com.rsa.crypto.DSAPrivateKey)this.key).getParams());
  }
  
  /**
   * Used by the factory when the module is PKCS#11 or the key is a Pkcs11PrivateKey; it casts the
   * native key to j for every device operation.
   */
  static final class DsaPkcs11PrivateKey extends DsaPrivateKeyImpl implements PKCS11Key
  {
    public DsaPkcs11PrivateKey(PrivateKey key, CryptoModule device) {
      super(key, device);
    }
    
    public byte[] getManufacturerId() {
      return ((com.rsa.crypto.ncm.key.j)this.key).getManufacturerID();
    }
    



    public byte[] getKeyId() throws SecurityException {
      com.rsa.crypto.ncm.key.j nativeKey = (com.rsa.crypto.ncm.key.j)this.key;
      
      try
      {
        // The raw device key ID is combined with the private-key class and the DSA key type to
        // build the identifier returned to callers.
        return KeyAttributes.formatKeyId(nativeKey.getKeyID(), KeyAttributes.privateKeyClass(), KeyAttributes.dsaKeyType());
      } catch (CryptoException ex) {
        // The checked CryptoException is wrapped in the unchecked SecurityException declared by
        // the PKCS11Key methods.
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
      // The plain DSAX957 encoding and this key are handed to Pkcs11KeyUtil.ensureEncoded, which
      // decides the bytes returned.
      return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(), this);
    }
    


    public String getFormat()
    {
      // Only a non-null plain encoding keeps the inherited PKCS#8 format; a key with no plain
      // encoding reports PKCS11Key instead.
      if (super.getEncoded() != null) {
        return super.getFormat();
      }
      return "PKCS11Key";
    }
  }
}
