/*
 * Wraps the module's random generators as JCA SecureRandomSpi services, each nested class fixing
 * one generator name passed to the shared constructor. The constructor binds one generator for the
 * object's lifetime: it takes the given module or, when that is null, the module
 * ModuleRegistry.getFirstAvailable picks from the context and device list. Seeding and output then
 * go straight to that generator, while engineGenerateSeed bypasses it and asks the entropy source.
 * EntropySeeder has no generator and serves its output from the entropy source as well.
 */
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
 * from the entropy source. Each nested class names its generator; EntropySeeder, the fallback seeder, is the
 * entropy source.
 */
public abstract class SecureRandomServices extends SecureRandomSpi {

    /**
     * The generator behind setSeed and nextBytes; null only for the no-argument constructor, whose
     * one user here, EntropySeeder, overrides both methods that read it.
     */
    private final SecureRandom random;

    /**
     * A given module wins over the registry, so devs is read only when cm is null; for example RNG
     * passes a null device list and FIPS186Random a null module.
     */
    SecureRandomServices(final String alg, final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
        random = (cm != null ? cm : ModuleRegistry.getFirstAvailable(ctx, devs)).newSecureRandom(alg);
    }

    /**
     * For subclasses that override engineSetSeed and engineNextBytes, since the base versions
     * would dereference the null generator.
     */
    SecureRandomServices() {
        random = null;
    }

    @Override
    protected void engineSetSeed(final byte[] seed) {
        // Seed material goes to the bound generator as given.
        random.setSeed(seed);
    }

    @Override
    protected void engineNextBytes(final byte[] bytes) {
        // Fills the whole array from the bound generator.
        random.nextBytes(bytes);
    }

    @Override
    protected byte[] engineGenerateSeed(final int numBytes) {
        // Does not read the generator field, so it also works for EntropySeeder; numBytes is
        // passed on unchanged.
        return EntropySources.getEntropySource().getEntropy(numBytes);
    }

    public static final class CTRDRBG128 extends SecureRandomServices {
        public CTRDRBG128(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("CTRDRBG/128", ctx, cm, devs);
        }
    }

    public static final class CTRDRBG192 extends SecureRandomServices {
        public CTRDRBG192(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("CTRDRBG/192", ctx, cm, devs);
        }
    }

    public static final class CTRDRBG256 extends SecureRandomServices {
        public CTRDRBG256(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("CTRDRBG/256", ctx, cm, devs);
        }
    }

    /**
     * Takes no module argument, so its generator always comes from the registry lookup.
     */
    public static final class FIPS186Random extends SecureRandomServices {
        public FIPS186Random(final FipsContext ctx, final List<DeviceType> devs) {
            super("FIPS186Random", ctx, null, devs);
        }
    }

    public static final class HASHDRBG128 extends SecureRandomServices {
        public HASHDRBG128(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HASHDRBG/128/SHA1", ctx, cm, devs);
        }
    }

    public static final class HASHDRBG192 extends SecureRandomServices {
        public HASHDRBG192(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HASHDRBG/192/SHA224", ctx, cm, devs);
        }
    }

    public static final class HASHDRBG256 extends SecureRandomServices {
        public HASHDRBG256(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HASHDRBG/256/SHA256", ctx, cm, devs);
        }
    }

    public static final class HMACDRBG128 extends SecureRandomServices {
        public HMACDRBG128(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HMACDRBG/128/SHA1", ctx, cm, devs);
        }
    }

    public static final class HMACDRBG192 extends SecureRandomServices {
        public HMACDRBG192(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HMACDRBG/192/SHA224", ctx, cm, devs);
        }
    }

    public static final class HMACDRBG256 extends SecureRandomServices {
        public HMACDRBG256(final FipsContext ctx, final CryptoModule cm, final List<DeviceType> devs) {
            super("HMACDRBG/256/SHA256", ctx, cm, devs);
        }
    }

    /**
     * Passes no device list, so the caller's module is used when it is not null.
     */
    public static final class RNG extends SecureRandomServices {
        public RNG(final FipsContext ctx, final CryptoModule cm) {
            super("RNG", ctx, cm, null);
        }
    }

    /**
     * Built with the no-argument constructor, so it never holds a generator.
     */
    public static final class EntropySeeder extends SecureRandomServices {
        @Override
        protected void engineSetSeed(final byte[] seed) {
            // The entropy source takes no seed.
        }

        @Override
        protected void engineNextBytes(final byte[] bytes) {
            // Draws exactly as many entropy bytes as the caller asked for; an empty array asks for
            // zero.
            byte[] e = engineGenerateSeed(bytes.length);
            // The copy needs getEntropy to return at least bytes.length bytes.
            System.arraycopy(e, 0, bytes, 0, bytes.length);
        }
    }
}
