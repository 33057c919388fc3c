package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1And2keyDESede": PKCS#12 PBE with two-key triple DES. */
public final class gq extends gj {

    public gq(FipsContext config, List<DeviceType> deviceTypes) {
        super("PKCS12", "SHA1", "DESede", 128, config, deviceTypes);
    }
}
