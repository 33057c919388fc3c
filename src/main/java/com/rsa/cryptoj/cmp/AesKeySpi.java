/*
 * Builds the AES key factory on KeySpiBase and adds only a check on the length of raw key bytes.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

public class AesKeySpi extends KeySpiBase {
    public AesKeySpi(final FipsContext context,
                     final List<DeviceType> deviceTypes,
                     CryptoModule expectedModule) {
        super("AES", context, deviceTypes, expectedModule);
    }

    @Override
    protected void validateKey(final byte[] keyBytes) throws InvalidKeyException {
        // Accepted lengths are in bytes (16, 24, 32 or 64), so a 20-byte key falls to default and
        // is rejected.
        switch (keyBytes.length) {
            case 16:
            case 24:
            case 32:
            case 64:
                break;
            default:
                throw new InvalidKeyException("The specified key is invalid.");
        }
    }
}
