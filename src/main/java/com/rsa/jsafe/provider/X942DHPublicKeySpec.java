package com.rsa.jsafe.provider;

import java.math.BigInteger;
import javax.crypto.spec.DHPublicKeySpec;

/** A DH public key with ANSI X9.42 domain parameters (q, j, seed and counter as in {@link X942DHParameterSpec}). */
public class X942DHPublicKeySpec extends DHPublicKeySpec {

    private final X942DHParameterSpec params;

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed,
            BigInteger pGenCounter) {
        super(y, p, g);
        // The parameter spec gets the same p and g as the superclass, so both views of the domain
        // parameters always agree.
        params = new X942DHParameterSpec(p, g, q, j, seed, pGenCounter);
    }

    /**
     * Each X9.42 getter returns exactly what the parameter spec built in the constructor holds.
     */
    public BigInteger getQ() {
        return params.getQ();
    }

    public BigInteger getJ() {
        return params.getJ();
    }

    public byte[] getSeed() {
        return params.getSeed();
    }

    public BigInteger getPGenCounter() {
        return params.getPGenCounter();
    }
}
