/*
 * Input stream that reports end of data on every read and closes the closeable it was given on its
 * first close.
 */
package com.rsa.cryptoj.cmp;

import java.io.Closeable;
import java.io.IOException;

/**
 * An input stream that contains no data.
 */
public final class EmptyInputStream extends CmsInputStream {
    private final Closeable closeable;
    private boolean open = true;


    public EmptyInputStream(Closeable closeable) {
        this.closeable = closeable;
    }

    @Override
    public int read() {
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return -1;
    }

    @Override
    public void close() throws IOException {
        if (open) {
            // The flag makes close idempotent, so the closeable is closed at most once.
            open = false;
            closeable.close();
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

}
