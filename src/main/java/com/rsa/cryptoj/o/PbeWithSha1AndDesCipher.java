/*
 * Fixes scheme PBES1 with SHA1 and DES at 64 key bits; as a non-PBKDF2 scheme it needs no IV from
 * the caller.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PBEWithSHA1AndDES": PKCS#5 PBES1. */
public final class PbeWithSha1AndDesCipher extends PbeCipher {

    public PbeWithSha1AndDesCipher(FipsContext config, List<DeviceType> deviceTypes) {
        super("PBES1", "SHA1", "DES", 64, config, deviceTypes);
    }
}
