package com.rsa.cryptoj.cmp;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An input stream over the remaining bytes of a buffer; reading moves the buffer's position.
 */
final class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    ByteBufferInputStream(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // The mask yields 0 to 255, so a 0xFF byte is never mistaken for the -1 end-of-stream
        // value.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        // A zero-length read returns 0 even when the buffer is empty, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        final int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }
}
