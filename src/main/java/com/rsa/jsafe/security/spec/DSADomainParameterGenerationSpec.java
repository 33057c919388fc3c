package com.rsa.jsafe.security.spec;

import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/** DSA domain parameters with the seed and counter of their FIPS 186 generation. */
public class DSADomainParameterGenerationSpec extends DSAParameterSpec {

    private final byte[] seed;
    private final int counter;

    public DSADomainParameterGenerationSpec(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter) {
        super(p, q, g);
        this.seed = seed;
        this.counter = counter;
    }

    /**
     * Returns the array passed to the constructor, not a copy, so a caller's changes alter this
     * spec.
     */
    public byte[] getSeedBytes() {
        return seed;
    }

    public int getCounter() {
        return counter;
    }
}
