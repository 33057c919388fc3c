/*
 * Presents a DSA public key held by a crypto module as a JCE DSAPublicKey, encoding it under the
 * DSAX957 name and converting its domain parameters to DSAParams. The nested PKCS#11 subclass adds
 * key-ID lookup and device deletion, and the factory chooses it only when the module itself is
 * PKCS#11.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

class DsaPublicKeyImpl extends NativePublicKeyHolder implements DSAPublicKey {
  public DsaPublicKeyImpl(PublicKey key, CryptoModule device) {
    super(key, device);
  }
  
  public byte[] getEncoded() {
    return KeyDecoder.encode("DSAX957", (com.rsa.crypto.DSAPublicKey)this.key);
  }
  
  public BigInteger getY() {
    // Y is decoded as an unsigned magnitude, so a leading byte of 0xFF still yields a positive
    // value.
    return new BigInteger(1, ((com.rsa.crypto.DSAPublicKey)this.key).getY().toOctetString());
  }
  
  public DSAParams getParams() {
    return DhSpecs.toDsaParams(((com.rsa.crypto.DSAPublicKey)this.key).getParams());
  }
  
  static final class DsaPkcs11PublicKey extends DsaPublicKeyImpl implements PKCS11Key
  {
    public DsaPkcs11PublicKey(PublicKey key, CryptoModule device) {
      super(key, device);
    }
    
    public byte[] getManufacturerId() {
      return ((com.rsa.crypto.ncm.key.j)this.key).getManufacturerID();
    }
    
    public byte[] getKeyId() throws SecurityException {
      com.rsa.crypto.ncm.key.j nativeKey = (com.rsa.crypto.ncm.key.j)this.key;
      
      try
      {
        // The key ID is built from the device's raw ID plus the public-key class and DSA key type,
        // and so differs from the ID the private-key counterpart builds.
        return KeyAttributes.formatKeyId(nativeKey.getKeyID(), KeyAttributes.publicKeyClass(), KeyAttributes.dsaKeyType());
      } catch (CryptoException ex) {
        // Device failures surface as unchecked SecurityException, matching the throws clauses of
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
      // Passes the plain DSAX957 encoding and this key to Pkcs11KeyUtil.ensureEncoded for the
      // final result.
      return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(), this);
    }
    


    public String getFormat()
    {
      // Checks the plain encoding rather than the result of ensureEncoded, so a key without plain
      // bytes reports PKCS11Key, not X.509.
      if (super.getEncoded() != null) {
        return super.getFormat();
      }
      return "PKCS11Key";
    }
  }
}
