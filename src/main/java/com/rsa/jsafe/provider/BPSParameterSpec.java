package com.rsa.jsafe.provider;

import java.nio.ByteBuffer;
import java.security.spec.AlgorithmParameterSpec;

/** Parameters of the BPS format-preserving mode: the radix of the symbols and the 8-byte tweak. */
public class BPSParameterSpec implements AlgorithmParameterSpec {

    private final int radix;
    private final byte[] tweak;

    public BPSParameterSpec(int radix, byte[] tweak) {
        this.radix = radix;
        this.tweak = tweak;
    }

    /** The module's "iv" form: the tweak followed by the radix as a 4-byte big-endian int. */
    public byte[] convertToIV() {
        // Example: an 8-byte tweak and radix 10 give 12 bytes, the last four 00 00 00 0A.
        return ByteBuffer.allocate(tweak.length + 4).put(tweak).putInt(radix).array();
    }
}
