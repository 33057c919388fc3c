/*
 * Secret-key factory backend for Poly1305 that passes the supplied crypto module to KeySpiBase and
 * accepts only non-null keys of exactly 32 bytes.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

public class Poly1305KeyFactory extends KeySpiBase{

    public Poly1305KeyFactory(FipsContext ctx, List<DeviceType> types, CryptoModule module) {
        super("Poly1305", ctx, types, module);
    }

    @Override
    protected void validateKey(byte[] key) throws InvalidKeyException {
        if ((key != null) && (key.length == 32)) {
            return;
        }
        throw new InvalidKeyException("The specified key is invalid.");
    }
}
