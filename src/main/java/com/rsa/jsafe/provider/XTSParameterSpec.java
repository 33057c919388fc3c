package com.rsa.jsafe.provider;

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
        final byte[] iv = new byte[tweak.length + 4];
        System.arraycopy(tweak, 0, iv, 0, tweak.length);
        for (int i = 0; i < 4; i++) {
            iv[tweak.length + i] = (byte) (dataUnitSize >>> (24 - 8 * i));
        }
        return iv;
    }
}
