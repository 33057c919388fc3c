/*
 * Holds a GeneralName's DER bytes as a value: the bytes are cloned on the way in and on the way
 * out, and equality and hash come from the byte contents.
 */
package com.rsa.jsafe.cert;

import java.util.Arrays;

/**
 * An X.509 GeneralName, held as its DER encoding.
 */
public final class GeneralName {

    private final byte[] encoded;

    public GeneralName(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeneralName && Arrays.equals(encoded, ((GeneralName) obj).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
