/*
 * Like the two-key form but with 192 key bits, a fixed length that overrides any length a
 * PbeSecretKey carries.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1And3keyDESede": PKCS#12 PBE with three-key triple DES. */
public final class Pkcs12PbeDesede3KeyCipher extends PbeCipher {

    public Pkcs12PbeDesede3KeyCipher(FipsContext config, List<DeviceType> deviceTypes) {
        super("PKCS12", "SHA1", "DESede", 192, config, deviceTypes);
    }
}
