/*
 * Base for JCE public-key wrappers around a module public key, holding the key, its module and an
 * optional algorithm name. Equality and hashing are both derived from the subclass's getEncoded,
 * and clone copies the module key while keeping the same module.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.zip.CRC32;

public abstract class NativePublicKeyHolder
  implements KeyExtensions, Cloneable, PublicKey
{
  private String algorithmName;
  private CryptoModule module;
  protected com.rsa.crypto.PublicKey key;
  
  /**
   * With no algorithm name given, getAlgorithm reports the module key's name.
   */
  public NativePublicKeyHolder(com.rsa.crypto.PublicKey key, CryptoModule module)
  {
    this.key = key;
    this.module = module;
  }
  
  public NativePublicKeyHolder(com.rsa.crypto.PublicKey key, String algorithm, CryptoModule module) {
    this.key = key;
    this.algorithmName = algorithm;
    this.module = module;
  }
  
  public String getAlgorithm()
  {
    // The constructor-supplied name takes precedence over the module key's name.
    return this.algorithmName != null ? this.algorithmName : this.key.getAlg();
  }
  
  public String getFormat()
  {
    return "X.509";
  }
  
  public abstract byte[] getEncoded();
  
  public int hashCode()
  {
    // CRC32 of the encoded bytes is truncated to int; equal encodings give equal hashes, matching
    // equals.
    CRC32 crc = new CRC32();
    crc.update(getEncoded());
    return (int)crc.getValue();
  }
  
  public final boolean equals(Object obj)
  {
    // Equality holds with any java.security.PublicKey whose encoding matches byte for byte, even
    // one from another implementation.
    if ((obj == null) || (!(obj instanceof PublicKey))) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    PublicKey other = (PublicKey)obj;
    
    return Arrays.equals(getEncoded(), other.getEncoded());
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    NativePublicKeyHolder copy = (NativePublicKeyHolder)super.clone();
    // Cloning the module key keeps later clearSensitiveData calls on one copy from touching the
    // other's key; the module is shared.
    copy.key = ((com.rsa.crypto.PublicKey)this.key.clone());
    copy.module = this.module;
    return copy;
  }
  
  @Override
  public void clearSensitiveData()
  {
    this.key.clearSensitiveData();
  }
  
  public com.rsa.crypto.PublicKey getNativeKey() {
    return this.key;
  }
  
  public CryptoModule getModule() {
    return this.module;
  }
}
