package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.MacEngine;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The CMAC Mac service (AES, or Triple DES for a DESede key) over the module. */
public final class CmacMac extends MacEngine {

    public CmacMac(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        // One service name covers both ciphers; the key decides which is used.
        super("CMAC", ctx, devs, cm);
    }
}
