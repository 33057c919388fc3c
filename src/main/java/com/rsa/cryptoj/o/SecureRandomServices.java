package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.EntropySources;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;

import java.security.SecureRandomSpi;
import java.util.List;

/**
 * SecureRandom services over the module's generators (SP 800-90A DRBGs, the FIPS 186 PRNG, "RNG"); seeds come
 * from the entropy source. Each nested class names its generator; n, the fallback seeder, is the entropy source.
 */
public abstract class SecureRandomServices extends SecureRandomSpi {

    private final SecureRandom random;

    SecureRandomServices(final String alg, final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
        random = (cm != null ? cm : ModuleRegistry.getFirstAvailable(ctx, devs)).newSecureRandom(alg);
    }

    SecureRandomServices() {
        random = null;
    }

    @Override
    protected void engineSetSeed(final byte[] seed) {
        random.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(final byte[] bytes) {
        random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(final int numBytes) {
        return EntropySources.getEntropySource().getEntropy(numBytes);
    }

    public static final class a extends SecureRandomServices {
        public a(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("CTRDRBG/128", ctx, cm, devs);
        }
    }

    public static final class b extends SecureRandomServices {
        public b(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("CTRDRBG/192", ctx, cm, devs);
        }
    }

    public static final class c extends SecureRandomServices {
        public c(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("CTRDRBG/256", ctx, cm, devs);
        }
    }

    public static final class e extends SecureRandomServices {
        public e(final FipsContext ctx, final List<DeviceType> devs) {
            super("FIPS186Random", ctx, null, devs);
        }
    }

    public static final class g extends SecureRandomServices {
        public g(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HASHDRBG/128/SHA1", ctx, cm, devs);
        }
    }

    public static final class h extends SecureRandomServices {
        public h(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HASHDRBG/192/SHA224", ctx, cm, devs);
        }
    }

    public static final class i extends SecureRandomServices {
        public i(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HASHDRBG/256/SHA256", ctx, cm, devs);
        }
    }

    public static final class j extends SecureRandomServices {
        public j(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HMACDRBG/128/SHA1", ctx, cm, devs);
        }
    }

    public static final class k extends SecureRandomServices {
        public k(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HMACDRBG/192/SHA224", ctx, cm, devs);
        }
    }

    public static final class l extends SecureRandomServices {
        public l(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HMACDRBG/256/SHA256", ctx, cm, devs);
        }
    }

    public static final class m extends SecureRandomServices {
        public m(final FipsContext ctx, final CryptoModule cm) {
            super("RNG", ctx, cm, null);
        }
    }

    public static final class n extends SecureRandomServices {
        @Override
        protected void engineSetSeed(final byte[] seed) {
            // The entropy source takes no seed.
        }

        @Override
        protected void engineNextBytes(final byte[] bytes) {
            byte[] e = engineGenerateSeed(bytes.length);
            System.arraycopy(e, 0, bytes, 0, bytes.length);
        }
    }
}
