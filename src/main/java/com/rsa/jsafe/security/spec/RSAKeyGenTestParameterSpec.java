/*
 * Bundles a key size, a public exponent and six byte-array start values so that RSA key generation
 * can be repeated exactly. The constructor stores each argument as given, and each getter returns
 * that same reference, so the arrays are shared with the caller, not copied.
 */
package com.rsa.jsafe.security.spec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/** RSA key generation input with fixed ANS X9.31 start values (Xp1, Xp2, Xp, Xq1, Xq2, Xq), for known-answer tests. */
public class RSAKeyGenTestParameterSpec implements AlgorithmParameterSpec {

    private final int keysize;
    private final BigInteger publicExponent;
    /**
     * The three xp values belong to the first prime and the three xq values to the second, taken
     * in the order xp1, xp2, xp, xq1, xq2, xq.
     */
    private final byte[] xp1, xp2, xp, xq1, xq2, xq;

    public RSAKeyGenTestParameterSpec(int keysize, BigInteger publicExponent, byte[] xp1, byte[] xp2, byte[] xp,
            byte[] xq1, byte[] xq2, byte[] xq) {
        this.keysize = keysize;
        this.publicExponent = publicExponent;
        this.xp1 = xp1;
        this.xp2 = xp2;
        this.xp = xp;
        this.xq1 = xq1;
        this.xq2 = xq2;
        this.xq = xq;
    }

    public int getKeysize() {
        return keysize;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public byte[] getXp1() {
        return xp1;
    }

    public byte[] getXp2() {
        return xp2;
    }

    public byte[] getXp() {
        return xp;
    }

    public byte[] getXq1() {
        return xq1;
    }

    public byte[] getXq2() {
        return xq2;
    }

    public byte[] getXq() {
        return xq;
    }
}
