/*
 * Fixes 128 key bits for RC2, overriding any PbeSecretKey length, unlike Pkcs12PbeRc2Cipher, which
 * passes 0.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1AndRC2_128": PKCS#12 PBE with 128-bit RC2. */
public final class Pkcs12PbeRc2Cipher128 extends PbeCipher {

    public Pkcs12PbeRc2Cipher128(FipsContext config, List<DeviceType> deviceTypes) {
        super("PKCS12", "SHA1", "RC2", 128, config, deviceTypes);
    }
}
