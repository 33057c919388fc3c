package com.rsa.jsafe.provider;

import javax.crypto.spec.DHGenParameterSpec;

/** DH parameter generation by the FIPS 186 method: prime and subprime sizes in bits and the digest name. */
public class DHFIPS186GenParameterSpec extends DHGenParameterSpec {

    private final String digest;

    public DHFIPS186GenParameterSpec(int primeSize, int exponentSize, String digest) {
        // The superclass keeps the subprime size in its exponent-size field.
        super(primeSize, exponentSize);
        this.digest = digest;
    }

    public String getDigest() {
        return digest;
    }
}
