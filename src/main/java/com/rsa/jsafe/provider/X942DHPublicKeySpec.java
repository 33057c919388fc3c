package com.rsa.jsafe.provider;

import java.math.BigInteger;
import javax.crypto.spec.DHPublicKeySpec;

/** A DH public key with ANSI X9.42 domain parameters (q, j, seed and counter as in {@link X942DHParameterSpec}). */
public class X942DHPublicKeySpec extends DHPublicKeySpec {

    private final BigInteger q;
    private final BigInteger j;
    private final byte[] seed;
    private final BigInteger pGenCounter;

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed,
            BigInteger pGenCounter) {
        super(y, p, g);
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
