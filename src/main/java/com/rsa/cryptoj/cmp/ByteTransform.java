package com.rsa.cryptoj.cmp;

/**
 * A simplified byte[]-to-byte[] transformation interface.
 */
public interface ByteTransform {

    /**
     * Transforms the input to the output.
     *
     * @param request The input to transform.
     *
     * @return A transformation of the input.
     */
    public byte[] transform(byte[] request);
}
