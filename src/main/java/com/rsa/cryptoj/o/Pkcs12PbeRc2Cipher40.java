/*
 * Fixes 40 key bits for RC2 under PKCS12 with SHA1; the 8-byte block gives CBC mode and 8-byte
 * generated salts.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1AndRC2_40": PKCS#12 PBE with 40-bit RC2. */
public final class Pkcs12PbeRc2Cipher40 extends PbeCipher {

    public Pkcs12PbeRc2Cipher40(FipsContext config, List<DeviceType> deviceTypes) {
        super("PKCS12", "SHA1", "RC2", 40, config, deviceTypes);
    }
}
