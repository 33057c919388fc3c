/*
 * Immutable holder read through getters; the one-argument constructor delegates to the
 * two-argument one, so both ways of building it set the fields in one place.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** ChaCha20 nonce and, optionally, the initial block counter (-1 when not given). */
public class ChaCha20ParameterSpec implements AlgorithmParameterSpec {

    private final int counterValue;
    private final byte[] nonce;

    public ChaCha20ParameterSpec(byte[] nonce) {
        this(-1, nonce);
    }

    public ChaCha20ParameterSpec(int counterValue, byte[] nonce) {
        this.counterValue = counterValue;
        // The nonce array is kept as passed, not copied.
        this.nonce = nonce;
    }

    public int getCounterValue() {
        return counterValue;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
