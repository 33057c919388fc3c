/*
 * Provides MessageDigest services through sixteen nested classes, each giving MessageDigestImpl
 * one module digest name; the superclass does all the hashing. Fourteen constructors take a
 * CryptoModule and pass it on. Only RIPEMD160 and SHA224 take none and pass null. This differs
 * from HmacMac, where HmacSHA224 and most others pass null and only HmacMD5 and HmacSHA1 pass a
 * module.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.MessageDigestImpl;

import java.util.List;

/** MessageDigest services over the module's digests; each nested class names one digest. */
public abstract class MessageDigestServices extends MessageDigestImpl {

    /**
     * alg is the module's digest name, such as "SHA3-256", and is passed on unchanged.
     */
    MessageDigestServices(final String alg, final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super(alg, ctx, devs, cm);
    }

    public static final class MD2 extends MessageDigestServices {
        public MD2(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD2", ctx, devs, cm);
        }
    }

    public static final class MD5 extends MessageDigestServices {
        public MD5(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD5", ctx, devs, cm);
        }
    }

    /**
     * One of the two classes that pass null for the module.
     */
    public static final class RIPEMD160 extends MessageDigestServices {
        public RIPEMD160(final FipsContext ctx, final List<DeviceType> devs) {
            super("RIPEMD160", ctx, devs, null);
        }
    }

    public static final class SHA1 extends MessageDigestServices {
        public SHA1(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1", ctx, devs, cm);
        }
    }

    /**
     * The other class that passes null; unlike this one, SHA256 and the longer SHA-2 digests pass
     * their CryptoModule.
     */
    public static final class SHA224 extends MessageDigestServices {
        public SHA224(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224", ctx, devs, null);
        }
    }

    public static final class SHA256 extends MessageDigestServices {
        public SHA256(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA256", ctx, devs, cm);
        }
    }

    public static final class SHA384 extends MessageDigestServices {
        public SHA384(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA384", ctx, devs, cm);
        }
    }

    /**
     * The SHA-3 module names use a hyphen, as in "SHA3-224", where the class names use an
     * underscore.
     */
    public static final class SHA3_224 extends MessageDigestServices {
        public SHA3_224(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-224", ctx, devs, cm);
        }
    }

    public static final class SHA3_256 extends MessageDigestServices {
        public SHA3_256(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-256", ctx, devs, cm);
        }
    }

    public static final class SHA3_384 extends MessageDigestServices {
        public SHA3_384(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-384", ctx, devs, cm);
        }
    }

    public static final class SHA3_512 extends MessageDigestServices {
        public SHA3_512(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-512", ctx, devs, cm);
        }
    }

    public static final class SHA512 extends MessageDigestServices {
        public SHA512(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512", ctx, devs, cm);
        }
    }

    /**
     * The class name SHA512_224 maps to the module name "SHA512-224"; SHA512_256 follows the same
     * pattern.
     */
    public static final class SHA512_224 extends MessageDigestServices {
        public SHA512_224(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-224", ctx, devs, cm);
        }
    }

    public static final class SHA512_256 extends MessageDigestServices {
        public SHA512_256(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-256", ctx, devs, cm);
        }
    }

    /**
     * SHAKE128 and SHAKE256 are given to MessageDigestImpl by name in the same way as the
     * fixed-length digests.
     */
    public static final class SHAKE128 extends MessageDigestServices {
        public SHAKE128(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHAKE128", ctx, devs, cm);
        }
    }

    public static final class SHAKE256 extends MessageDigestServices {
        public SHAKE256(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHAKE256", ctx, devs, cm);
        }
    }
}
