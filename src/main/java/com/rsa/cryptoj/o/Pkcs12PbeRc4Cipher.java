package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** Cipher "PKCS12PBEWithSHA1AndRC4_<bits>": PKCS#12 PBE with RC4; the nested classes fix the key length. */
public abstract class Pkcs12PbeRc4Cipher extends PbeCipher {

    /**
     * Package-private, so only the nested classes below pick the key length: 40 or 128 bits.
     */
    Pkcs12PbeRc4Cipher(int keyBits, FipsContext config, List<DeviceType> deviceTypes) {
        super("PKCS12", "SHA1", "RC4", keyBits, config, deviceTypes);
    }

    /** A stream cipher has no mode or padding. */
    @Override
    protected String getTransformation() {
        return algorithmName;
    }

    public static final class PKCS12PBEWithSHA1AndRC4_40 extends Pkcs12PbeRc4Cipher {
        public PKCS12PBEWithSHA1AndRC4_40(FipsContext config, List<DeviceType> deviceTypes) {
            super(40, config, deviceTypes);
        }
    }

    public static final class PKCS12PBEWithSHA1AndRC4_128 extends Pkcs12PbeRc4Cipher {
        public PKCS12PBEWithSHA1AndRC4_128(FipsContext config, List<DeviceType> deviceTypes) {
            super(128, config, deviceTypes);
        }
    }
}
