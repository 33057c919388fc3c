package com.rsa.jsafe.provider;

import java.math.BigInteger;
import javax.crypto.spec.DHParameterSpec;

/** ANSI X9.42 DH domain parameters: p and g plus the subprime q, cofactor j, and the seed and counter of generation. */
public class X942DHParameterSpec extends DHParameterSpec {

    private final BigInteger q;
    private final BigInteger j;
    private final byte[] seed;
    private final BigInteger pGenCounter;

    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed,
            BigInteger pGenCounter) {
        // p and g go to the JDK superclass. The X9.42 values are stored alongside unchecked, and
        // the seed array is not copied.
        super(p, g);
        this.q = q;
        this.j = j;
        this.seed = seed;
        this.pGenCounter = pGenCounter;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getJ() {
        return j;
    }

    public byte[] getSeed() {
        return seed;
    }

    public BigInteger getPGenCounter() {
        return pGenCounter;
    }
}
