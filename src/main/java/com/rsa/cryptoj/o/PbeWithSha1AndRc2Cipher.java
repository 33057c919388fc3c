package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PBEWithSHA1AndRC2": PKCS#5 PBES1 (RC2 with 64 effective key bits). */
public final class PbeWithSha1AndRc2Cipher extends PbeCipher {

    /**
     * 64 is the RC2 key length passed on; blocks and a made salt are 8 bytes.
     */
    public PbeWithSha1AndRc2Cipher(FipsContext config, List<DeviceType> deviceTypes) {
        super("PBES1", "SHA1", "RC2", 64, config, deviceTypes);
    }
}
