/*
 * Builds the HMAC key factory on KeySpiBase and narrows only the check on the algorithm name.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

public class HmacKeySpi extends KeySpiBase {

    public HmacKeySpi(final FipsContext context,
                      final List<DeviceType> deviceTypes,
                      CryptoModule expectedModule) {
        super("HMAC", context, deviceTypes, expectedModule);
    }

    @Override
    protected void validateAlgorithm(final String algorithm) throws InvalidKeyException {
        // The test ignores case and looks only at the prefix, so HmacSHA256 and hmacsha1 pass
        // while AES is rejected.
        if (!algorithm.toUpperCase().startsWith("HMAC")) {
            throw new InvalidKeyException("Invalid key: was " + algorithm + " expected HMAC.");
        }
    }
}
