/*
 * Fixes scheme PBES1 with MD5 and DES at 64 key bits; the 8-byte block gives CBC mode and 8-byte
 * generated salts.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PBEWithMD5AndDES": PKCS#5 PBES1. */
public final class PbeWithMd5AndDesCipher extends PbeCipher {

    public PbeWithMd5AndDesCipher(FipsContext config, List<DeviceType> deviceTypes) {
        super("PBES1", "MD5", "DES", 64, config, deviceTypes);
    }
}
