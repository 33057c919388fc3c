/*
 * Places a 1000-byte BufferedOutputStream in front of a CipherStream built from the same
 * arguments, so small writes collect until that many bytes accumulate or the stream is flushed.
 */
package com.rsa.cryptoj.cmp;

import java.io.BufferedOutputStream;
import java.io.Closeable;

/**
 * Wraps an underlying {@link CipherStream} in a buffer.
 */
public final class BufferedCipherOutputStream extends BufferedOutputStream
{
    public BufferedCipherOutputStream(int iface, int swizzle, AlgorithmMode alg)
    {
        this(iface, swizzle, alg, null);
    }

    public BufferedCipherOutputStream(int iface, int swizzle, AlgorithmMode alg, Closeable sink)
    {
        super(new CipherStream(iface, swizzle, alg, sink), 1000);
    }
}
