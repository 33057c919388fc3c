/*
 * Provides SSL 3.0 MAC engines by building the module algorithm name from a digest and handing
 * everything else to MacEngine.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.MacEngine;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The SSL 3.0 MAC services over the module's "SSLMAC/<digest>". */
public abstract class SslMac extends MacEngine {

    /**
     * The digest is appended to the prefix: "MD5" becomes "SSLMAC/MD5".
     */
    SslMac(final String digest, final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super("SSLMAC/" + digest, ctx, devs, cm);
    }

    /**
     * Passes no module, leaving the module choice to MacEngine with the device list.
     */
    public static final class SslMacMD5 extends SslMac {
        public SslMacMD5(final FipsContext ctx, final List<DeviceType> devs) {
            super("MD5", ctx, devs, null);
        }
    }

    public static final class SslMacSHA1 extends SslMac {
        public SslMacSHA1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1", ctx, devs, null);
        }
    }
}
