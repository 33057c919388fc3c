package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/** EC domain parameters with the digest used to make the curve and the verifiably random generator's seed. */
public class ECExtendedParameterSpec extends ECParameterSpec {

    private final String curveDigest;
    private final GeneratorVerifiable generatorVerifiable;

    public ECExtendedParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h, String curveDigest,
            GeneratorVerifiable generatorVerifiable) {
        // The curve digest and generator data ride along with the JDK parameters, and nothing here
        // checks them against the curve.
        super(curve, g, n, h);
        this.curveDigest = curveDigest;
        this.generatorVerifiable = generatorVerifiable;
    }

    public String getCurveDigest() {
        return curveDigest;
    }

    public GeneratorVerifiable getGeneratorVerifiable() {
        return generatorVerifiable;
    }

    /** Seed and digest from which the generator was derived (both null when it was not). */
    public static class GeneratorVerifiable {

        private final byte[] seed;
        private final String digest;

        public GeneratorVerifiable(byte[] seed, String digest) {
            // The seed array is kept, not copied, so later changes by the caller show through
            // getSeed.
            this.seed = seed;
            this.digest = digest;
        }

        public byte[] getSeed() {
            return seed;
        }

        public String getDigest() {
            return digest;
        }
    }
}
