package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.MacEngine;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The HMAC Mac services over the module's "HMAC/<digest>"; each nested class names the digest. */
public abstract class HmacMac extends MacEngine {

    HmacMac(final String digest, final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super("HMAC/" + digest, ctx, devs, cm);
    }

    public static final class a extends HmacMac {
        public a(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD5", ctx, devs, cm);
        }
    }

    public static final class b extends HmacMac {
        public b(final FipsContext ctx, final List<DeviceType> devs) {
            super("RIPEMD160", ctx, devs, null);
        }
    }

    public static final class c extends HmacMac {
        public c(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1", ctx, devs, cm);
        }
    }

    public static final class d extends HmacMac {
        public d(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224", ctx, devs, null);
        }
    }

    public static final class e extends HmacMac {
        public e(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256", ctx, devs, null);
        }
    }

    public static final class f extends HmacMac {
        public f(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384", ctx, devs, null);
        }
    }

    public static final class g extends HmacMac {
        public g(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-224", ctx, devs, null);
        }
    }

    public static final class h extends HmacMac {
        public h(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-256", ctx, devs, null);
        }
    }

    public static final class i extends HmacMac {
        public i(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-384", ctx, devs, null);
        }
    }

    public static final class j extends HmacMac {
        public j(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA3-512", ctx, devs, null);
        }
    }

    public static final class k extends HmacMac {
        public k(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512", ctx, devs, null);
        }
    }

    public static final class l extends HmacMac {
        public l(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224", ctx, devs, null);
        }
    }

    public static final class m extends HmacMac {
        public m(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256", ctx, devs, null);
        }
    }
}
