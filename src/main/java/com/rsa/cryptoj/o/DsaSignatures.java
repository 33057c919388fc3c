package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.SignatureEngine;

import java.util.List;

/** DSA Signature services over the module, DER (r,s) signatures; each nested class names the digest. */
public abstract class DsaSignatures extends SignatureEngine {

    DsaSignatures(final String algorithm, final String digest, final FipsContext ctx, final List<DeviceType> devs,
            final CryptoModule cm) {
        super(algorithm, digest + "/DSA", ctx, devs, cm);
    }

    public static final class a extends DsaSignatures {
        public a(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("NONEwithDSA", "NONE", ctx, devs, cm);
        }
    }

    public static final class b extends DsaSignatures {
        public b(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withDSAandPKCS11", "SHA1", ctx, devs, null);
        }
    }

    public static final class c extends DsaSignatures {
        public c(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1withDSA", "SHA1", ctx, devs, cm);
        }
    }

    public static final class d extends DsaSignatures {
        public d(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withDSA", "SHA224", ctx, devs, null);
        }
    }

    public static final class e extends DsaSignatures {
        public e(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256withDSA", "SHA256", ctx, devs, null);
        }
    }

    public static final class f extends DsaSignatures {
        public f(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384withDSA", "SHA384", ctx, devs, null);
        }
    }

    public static final class g extends DsaSignatures {
        public g(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withDSA", "SHA512-224", ctx, devs, null);
        }
    }

    public static final class h extends DsaSignatures {
        public h(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withDSA", "SHA512-256", ctx, devs, null);
        }
    }

    public static final class i extends DsaSignatures {
        public i(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512withDSA", "SHA512", ctx, devs, null);
        }
    }
}
