/*
 * Holds the modulus size and public exponent for RSA key generation. The constructor sets them
 * once and the getters return them unchanged, with no range or null checks.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/** RSA key generation input: modulus size in bits and public exponent. */
public class RSAGenParameterSpec implements AlgorithmParameterSpec {

    private final int modulusSize;
    private final BigInteger publicExponent;

    public RSAGenParameterSpec(int modulusSize, BigInteger publicExponent) {
        this.modulusSize = modulusSize;
        this.publicExponent = publicExponent;
    }

    public int getModulusSize() {
        return modulusSize;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }
}
