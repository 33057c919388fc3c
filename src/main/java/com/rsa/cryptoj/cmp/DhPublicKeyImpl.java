/*
 * Presents a Diffie-Hellman public key held by a crypto module as a JCE DHPublicKey; the public
 * value Y is decoded as an unsigned integer and the domain parameters are converted each time they
 * are requested.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class DhPublicKeyImpl extends NativePublicKeyHolder implements DHPublicKey {
  public DhPublicKeyImpl(PublicKey key, CryptoModule device) {
    super(key, device);
  }
  
  public byte[] getEncoded() {
    return KeyDecoder.encode((com.rsa.crypto.DHPublicKey)this.key);
  }
  
  public String getAlgorithm() {
    return "DiffieHellman";
  }
  
  public BigInteger getY() {
    return new BigInteger(1, ((com.rsa.crypto.DHPublicKey)this.key).getY().toOctetString()); } 
  
  public DHParameterSpec getParams() { PQGParams params = ((com.rsa.crypto.DHPublicKey)this.key).getParams();
    // The Q-preserving conversion is chosen only when the parameters are DHParams with a non-null
    // Q; other parameter types, and DHParams without Q, fall through to the plain conversion.
    if (params instanceof DHParams) {
      if (((DHParams)params).getQ() != null) {
        return (DHParameterSpec)(Object)DhSpecs.toDhParameterSpecWithQ(params);
      }
    }
    return DhSpecs.toDhParameterSpec(params);
  }
}
