/*
 * Defines a CMAC key factory that overrides nothing, so KeySpiBase does all of its key handling.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class CmacKeySpi extends KeySpiBase {
    public CmacKeySpi(final FipsContext context,
                      final List<DeviceType> deviceTypes,
                      CryptoModule expectedModule) {
        super("CMAC", context, deviceTypes, expectedModule);
    }
}
