/*
 * Each nested class passes a module transformation "HMAC/<digest>" to MacEngine, which does all
 * the MAC work. Only HmacMD5 and HmacSHA1 take a CryptoModule and pass it on. The other eleven
 * pass null.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.MacEngine;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The HMAC Mac services over the module's "HMAC/<digest>"; each nested class names the digest. */
public abstract class HmacMac extends MacEngine {

    /**
     * The module names the digest, so SHA512_256, for example, gives "HMAC/SHA512-256".
     */
    HmacMac(final String digest, final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super("HMAC/" + digest, ctx, devs, cm);
    }

    /**
     * This is one of the two classes whose constructor takes a CryptoModule and passes it to
     * MacEngine.
     */
    public static final class HmacMD5 extends HmacMac {
        public HmacMD5(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD5", ctx, devs, cm);
        }
    }

    /**
     * No module is passed here; the argument is null.
     */
    public static final class HmacRIPEMD160 extends HmacMac {
        public HmacRIPEMD160(final FipsContext ctx, final List<DeviceType> devs) {
            super("RIPEMD160", ctx, devs, null);
        }
    }

    public static final class HmacSHA1 extends HmacMac {
        public HmacSHA1(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1", ctx, devs, cm);
        }
    }

    public static final class HmacSHA224 extends HmacMac {
        public HmacSHA224(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224", ctx, devs, null);
        }
    }

    public static final class HmacSHA256 extends HmacMac {
        public HmacSHA256(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256", ctx, devs, null);
        }
    }

    public static final class HmacSHA384 extends HmacMac {
        public HmacSHA384(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384", ctx, devs, null);
        }
    }

    /**
     * The SHA-3 module names use a hyphen, such as "SHA3-224", where the class names use an
     * underscore.
     */
    public static final class HmacSHA3_224 extends HmacMac {
        public HmacSHA3_224(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-224", ctx, devs, null);
        }
    }

    public static final class HmacSHA3_256 extends HmacMac {
        public HmacSHA3_256(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-256", ctx, devs, null);
        }
    }

    public static final class HmacSHA3_384 extends HmacMac {
        public HmacSHA3_384(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-384", ctx, devs, null);
        }
    }

    public static final class HmacSHA3_512 extends HmacMac {
        public HmacSHA3_512(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-512", ctx, devs, null);
        }
    }

    public static final class HmacSHA512 extends HmacMac {
        public HmacSHA512(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512", ctx, devs, null);
        }
    }

    /**
     * The class name SHA512_224 maps to the module name "SHA512-224".
     */
    public static final class HmacSHA512_224 extends HmacMac {
        public HmacSHA512_224(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224", ctx, devs, null);
        }
    }

    public static final class HmacSHA512_256 extends HmacMac {
        public HmacSHA512_256(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256", ctx, devs, null);
        }
    }
}
