/*
 * Secret-key factory backend for RC2 whose key check accepts keys of 1 through 16 bytes and
 * rejects any other length.
 */
package com.rsa.cryptoj.cmp;

import java.security.InvalidKeyException;
import java.util.List;

public class Rc2KeyFactory extends KeySpiBase {
    public Rc2KeyFactory(FipsContext ctx, List<DeviceType> types) {
        super("RC2", ctx, types, null);
    }

    @Override
    protected void validateKey(byte[] key) throws InvalidKeyException {
      if (key.length < 1 || key.length > 16) {
        throw new InvalidKeyException("The specified key is invalid.");
      }
   }
}
