/*
 * Secret-key factory backend for RC4 whose key check accepts keys from 5 through 256 bytes; a
 * 4-byte key is rejected.
 */
package com.rsa.cryptoj.cmp;

import java.security.InvalidKeyException;
import java.util.List;

public class Rc4KeyFactory extends KeySpiBase {

   public Rc4KeyFactory(FipsContext ctx, List<DeviceType> types) {
      super("RC4", ctx, types, null);
   }

   @Override
   protected void validateKey(byte[] key) throws InvalidKeyException {
      if (key.length < 5 || key.length > 256) {
         throw new InvalidKeyException("The specified key is invalid.");
      }
   }
}
