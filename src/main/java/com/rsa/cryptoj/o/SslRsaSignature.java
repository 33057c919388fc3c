package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The SSL signature MD5andSHA1withRSA: PKCS#1 type 1 padding of the MD5 and SHA-1 digests, no DigestInfo. */
public final class SslRsaSignature extends RsaSignatures {

    public SslRsaSignature(final FipsContext ctx, final List<DeviceType> devs) {
        // Registers as "MD5andSHA1withRSA" over the module algorithm "MD5andSHA1/RSA", with no
        // fixed module.
        super("MD5andSHA1withRSA", "MD5andSHA1/RSA", ctx, devs, (CryptoModule) null);
    }
}
