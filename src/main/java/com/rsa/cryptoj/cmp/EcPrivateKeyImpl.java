/*
 * Presents an elliptic-curve private key held by a crypto module as a JCE ECPrivateKey: the scalar
 * comes from the module's D value, the curve parameters are converted to an ECParameterSpec and
 * the encoding uses the EC name. The nested PKCS#11 subclass adds key-ID lookup and deletion from
 * the device, and the factory uses it for PKCS#11 modules and Pkcs11PrivateKey instances.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcPrivateKeyImpl extends NativePrivateKeyHolder implements ECPrivateKey
{
  EcPrivateKeyImpl(PrivateKey key, CryptoModule device) {
    super(key, device);
  }
  

  /**
   * The JCE scalar S is the module's D value, read as unsigned big-endian, so the byte 0xFF gives
   * 255.
   */
  public BigInteger getS() { return new BigInteger(1, ((com.rsa.crypto.ECPrivateKey)this.key).getD().toOctetString()); }
  

  public ECParameterSpec getParams()
  {
    return DhSpecs.toEcParameterSpec(((com.rsa.crypto.ECPrivateKey)this.key).getParams());
  }
  
  public byte[] getEncoded()
  {
    return KeyDecoder.encode("EC", (com.rsa.crypto.ECPrivateKey)this.key);
  }
  
  /**
   * Every PKCS11Key method casts the native key to j, so this class relies on the factory passing
   * only such keys.
   */
  static final class EcPkcs11PrivateKey extends EcPrivateKeyImpl implements PKCS11Key
  {
    public EcPkcs11PrivateKey(PrivateKey key, CryptoModule device) {
      super(key, device);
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
        // Combines the device's raw key ID with the private-key class and the EC key type.
        return KeyAttributes.formatKeyId(nativeKey.getKeyID(), KeyAttributes.privateKeyClass(), KeyAttributes.ecKeyType());
      } catch (CryptoException ex) {
        // The checked CryptoException is rethrown as the unchecked SecurityException that
        // PKCS11Key declares.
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
      // The result of Pkcs11KeyUtil.ensureEncoded, given the plain EC encoding and this key, is
      // returned.
      return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(), this);
    }
    


    public String getFormat()
    {
      // The test uses the plain encoding, so a device-only key with no exportable bytes reports
      // PKCS11Key.
      if (super.getEncoded() != null) {
        return super.getFormat();
      }
      return "PKCS11Key";
    }
  }
}
