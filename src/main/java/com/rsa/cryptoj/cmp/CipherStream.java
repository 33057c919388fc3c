/*
 * Adapts an AlgorithmMode to OutputStream. The first write or close calls init once with the two
 * stored ints, writes pass straight to update, and close calls finish before closing the sink.
 * Writing after close throws, and a second close does nothing.
 */
package com.rsa.cryptoj.cmp;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that feeds every written byte to an algorithm, finishes it on close and then
 * closes the optional sink.
 */
final class CipherStream extends OutputStream {

    private final int iface;
    private final int swizzle;
    private final AlgorithmMode alg;
    private final Closeable sink;
    private boolean started;
    private boolean open = true;

    CipherStream(final int iface, final int swizzle, final AlgorithmMode alg, final Closeable sink) {
        this.iface = iface;
        this.swizzle = swizzle;
        this.alg = alg;
        this.sink = sink;
    }

    @Override
    public void write(final int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed.");
        }
        start();
        alg.update(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (open) {
            // Cleared before finishing, so a failed finish is not retried by a later close and
            // further writes are refused.
            open = false;
            try {
                // Initialises even an algorithm that saw no writes, so finish always follows an
                // init.
                start();
                alg.finish();
            } finally {
                // The sink is closed even when init or finish throws.
                if (sink != null) {
                    sink.close();
                }
            }
        }
    }

    private void start() throws IOException {
        if (!started) {
            started = true;
            alg.init(iface, swizzle);
        }
    }
}
