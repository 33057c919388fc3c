package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.MessageDigestImpl;

import java.util.List;

/** MessageDigest services over the module's digests; each nested class names one digest. */
public abstract class MessageDigestServices extends MessageDigestImpl {

    MessageDigestServices(final String alg, final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super(alg, ctx, devs, cm);
    }

    public static final class a extends MessageDigestServices {
        public a(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD2", ctx, devs, cm);
        }
    }

    public static final class b extends MessageDigestServices {
        public b(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD5", ctx, devs, cm);
        }
    }

    public static final class c extends MessageDigestServices {
        public c(final FipsContext ctx, final List<DeviceType> devs) {
            super("RIPEMD160", ctx, devs, null);
        }
    }

    public static final class d extends MessageDigestServices {
        public d(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1", ctx, devs, cm);
        }
    }

    public static final class e extends MessageDigestServices {
        public e(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224", ctx, devs, null);
        }
    }

    public static final class f extends MessageDigestServices {
        public f(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA256", ctx, devs, cm);
        }
    }

    public static final class g extends MessageDigestServices {
        public g(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA384", ctx, devs, cm);
        }
    }

    public static final class h extends MessageDigestServices {
        public h(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-224", ctx, devs, cm);
        }
    }

    public static final class i extends MessageDigestServices {
        public i(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-256", ctx, devs, cm);
        }
    }

    public static final class j extends MessageDigestServices {
        public j(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-384", ctx, devs, cm);
        }
    }

    public static final class k extends MessageDigestServices {
        public k(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA3-512", ctx, devs, cm);
        }
    }

    public static final class l extends MessageDigestServices {
        public l(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512", ctx, devs, cm);
        }
    }

    public static final class m extends MessageDigestServices {
        public m(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-224", ctx, devs, cm);
        }
    }

    public static final class n extends MessageDigestServices {
        public n(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-256", ctx, devs, cm);
        }
    }

    public static final class o extends MessageDigestServices {
        public o(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHAKE128", ctx, devs, cm);
        }
    }

    public static final class p extends MessageDigestServices {
        public p(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHAKE256", ctx, devs, cm);
        }
    }
}
