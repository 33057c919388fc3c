package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cmp.ByteUtils;

import java.security.spec.AlgorithmParameterSpec;

/** Parameters of the CCM mode: MAC length, nonce, and the lengths of the associated data and payload. */
public class CCMParameterSpec implements AlgorithmParameterSpec {

    private final int macLength;
    private final byte[] nonce;
    private final long associatedDataLength;
    private final long payloadLength;

    public CCMParameterSpec(int macLength, byte[] nonce, long associatedDataLength, long payloadLength) {
        this.macLength = macLength;
        this.nonce = nonce;
        this.associatedDataLength = associatedDataLength;
        this.payloadLength = payloadLength;
    }

    public int getMacLength() {
        return macLength;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public long getAssociatedDataLength() {
        return associatedDataLength;
    }

    public long getPayloadLength() {
        return payloadLength;
    }

    /** The module's "iv" form: MAC length (1 byte), associated data length (8), payload length (8), then the nonce. */
    public byte[] convertToIV() {
        // A fixed 17-byte header comes before the nonce; a 13-byte nonce gives a 30-byte array.
        final byte[] iv = new byte[17 + nonce.length];
        // Only the low 8 bits of macLength are kept, so values above 255 wrap.
        iv[0] = (byte) macLength;
        ByteUtils.writeLong(associatedDataLength, iv, 1);
        ByteUtils.writeLong(payloadLength, iv, 9);
        // The nonce starts after the two 8-byte lengths at offsets 1 and 9.
        System.arraycopy(nonce, 0, iv, 17, nonce.length);
        return iv;
    }
}
