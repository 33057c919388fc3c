/*
 * Flattens an extended RSA private key into eight octet strings: four auxiliary prime info entries
 * interleaved with the primes, then the modulus and the private exponent padded to the modulus
 * length.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.RSAPrivateKey;

public final class RsaKeyComponents {
   private RsaKeyComponents() {
   }

   public static byte[][] extractPrivateKeyComponents(RSAPrivateKey.Ext key) {
      byte[][] auxPrimeInfo = new byte[4][];

      for(int index = 0; index < auxPrimeInfo.length; ++index) {
         auxPrimeInfo[index] = key.getAuxPrimeInfo()[index].toOctetString();
      }

      byte[] modulus = key.getN().toOctetString();
      // the private exponent is left-padded to the modulus length
      byte[] paddedExponent = new byte[modulus.length];
      byte[] exponent = key.getD().toOctetString();
      // A 255-byte exponent with a 256-byte modulus is copied to index 1, leaving one zero byte in
      // front.
      System.arraycopy(exponent, 0, paddedExponent, modulus.length - exponent.length, exponent.length);
      SecureWipe.INSTANCE.wipe(exponent);
      // Order: aux 0, aux 1, P, aux 2, aux 3, Q, modulus, padded exponent.
      byte[][] components = new byte[][]{auxPrimeInfo[0], auxPrimeInfo[1], key.getP().toOctetString(), auxPrimeInfo[2], auxPrimeInfo[3], key.getQ().toOctetString(), modulus, paddedExponent};
      return components;
   }
}
