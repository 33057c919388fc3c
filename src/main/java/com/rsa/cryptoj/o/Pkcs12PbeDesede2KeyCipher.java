/*
 * Fixes scheme PKCS12 with SHA1 and DESede at 128 key bits; the 8-byte block gives CBC mode, and
 * no IV is required.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1And2keyDESede": PKCS#12 PBE with two-key triple DES. */
public final class Pkcs12PbeDesede2KeyCipher extends PbeCipher {

    public Pkcs12PbeDesede2KeyCipher(FipsContext config, List<DeviceType> deviceTypes) {
        super("PKCS12", "SHA1", "DESede", 128, config, deviceTypes);
    }
}
