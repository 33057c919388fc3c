package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** DSA domain parameter generation input: bit lengths of p and q and the digest name. */
public class DSAGenParameterSpec implements AlgorithmParameterSpec {

    private final int primePLen;
    private final int primeQLen;
    private final String digestName;

    /**
     * Values are stored as given, with no range or null check here.
     */
    public DSAGenParameterSpec(int primePLen, int primeQLen, String digestName) {
        this.primePLen = primePLen;
        this.primeQLen = primeQLen;
        this.digestName = digestName;
    }

    public int getPrimePLen() {
        return primePLen;
    }

    public int getPrimeQLen() {
        return primeQLen;
    }

    public String getDigestName() {
        return digestName;
    }
}
