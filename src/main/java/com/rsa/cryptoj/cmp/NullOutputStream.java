/*
 * Output stream that discards every write and, when given a closeable, closes it on the first
 * close call.
 */
package com.rsa.cryptoj.cmp;

import java.io.Closeable;
import java.io.IOException;

/**
 * An output stream that ignores bytes written to it.
 */
public final class NullOutputStream extends CmsOutputStream {
    private final Closeable closeable;
    private boolean open = true;

    /**
     * No closeable is held, so close only clears the open flag.
     */
    public NullOutputStream() {
        closeable = null;
    }

    public NullOutputStream(Closeable closeable) {
        this.closeable = closeable;
    }

    @Override
    public void write(byte[] buffer, int offset, int length){
    }

    @Override
    public void write(int b){
    }
    
    @Override
    public void write(byte[] buffer) throws IOException{
    }
    
    @Override
    public void close() throws IOException {
        // Guarded by the open flag, so the closeable is closed at most once, however often close
        // is called.
        if (open) {
            open = false;
            if(closeable!=null){
                closeable.close();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

}
