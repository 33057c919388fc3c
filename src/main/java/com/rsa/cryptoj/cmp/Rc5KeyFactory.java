/*
 * Secret-key factory backend for RC5 whose key check rejects only keys longer than 16 bytes, so a
 * 17-byte key fails.
 */
package com.rsa.cryptoj.cmp;

import java.security.InvalidKeyException;
import java.util.List;

public class Rc5KeyFactory extends KeySpiBase {
    public Rc5KeyFactory(FipsContext ctx, List<DeviceType> types) {
        super("RC5", ctx, types, null);
    }

    @Override
    protected void validateKey(byte[] key) throws InvalidKeyException {
        if (key.length > 16) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }
}
