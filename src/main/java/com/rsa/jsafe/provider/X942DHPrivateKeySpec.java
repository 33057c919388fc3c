package com.rsa.jsafe.provider;

import java.math.BigInteger;
import javax.crypto.spec.DHPrivateKeySpec;

/** A DH private key with ANSI X9.42 domain parameters (q, j, seed and counter as in {@link X942DHParameterSpec}). */
public class X942DHPrivateKeySpec extends DHPrivateKeySpec {

    private final BigInteger q;
    private final BigInteger j;
    private final byte[] seed;
    private final BigInteger pGenCounter;

    public X942DHPrivateKeySpec(BigInteger x, BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed,
            BigInteger pGenCounter) {
        super(x, p, g);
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
