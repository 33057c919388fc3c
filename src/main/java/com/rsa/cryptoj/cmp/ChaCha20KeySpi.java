/*
 * Builds the ChaCha20 key factory on KeySpiBase and adds only a check on raw key bytes.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

public class ChaCha20KeySpi extends KeySpiBase {
    public ChaCha20KeySpi(FipsContext context,
                          List<DeviceType> deviceTypes,
                          CryptoModule expectedModuleOrNull) {
        super("ChaCha20", context, deviceTypes, expectedModuleOrNull);
    }

    @Override
    protected void validateKey(final byte[] keyBytes) throws InvalidKeyException {
        // 256 / 8 is 32, so only a 32-byte key passes; a null array is rejected here instead of
        // raising NullPointerException.
        if (keyBytes == null || keyBytes.length != 256 / 8)
            throw new InvalidKeyException("The specified key is invalid.");
    }
}
