package com.rsa.jsafe.provider;

import java.nio.ByteBuffer;
import java.security.spec.AlgorithmParameterSpec;

/** Parameters of the XTS mode: the 16-byte tweak and the data unit (sector) size. */
public class XTSParameterSpec implements AlgorithmParameterSpec {

    private final byte[] tweak;
    private final int dataUnitSize;

    public XTSParameterSpec(byte[] tweak, int dataUnitSize) {
        this.tweak = tweak;
        this.dataUnitSize = dataUnitSize;
    }

    /** The module's "iv" form: the tweak followed by the data unit size as a 4-byte big-endian int. */
    public byte[] convertToIV() {
        // Example: a 16-byte tweak with size 512 gives 20 bytes, ending in 00 00 02 00.
        return ByteBuffer.allocate(tweak.length + 4).put(tweak).putInt(dataUnitSize).array();
    }
}
