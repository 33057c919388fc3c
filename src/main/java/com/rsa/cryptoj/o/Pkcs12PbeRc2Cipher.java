package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1AndRC2": PKCS#12 PBE with RC2 of the key's length (default 128 bits). */
public final class Pkcs12PbeRc2Cipher extends PbeCipher {

    public Pkcs12PbeRc2Cipher(FipsContext config, List<DeviceType> deviceTypes) {
        // Passes 0 where the fixed-length RC2 variants pass 40 or 128.
        super("PKCS12", "SHA1", "RC2", 0, config, deviceTypes);
    }
}
