package com.rsa.cryptoj.cmp;

import java.io.OutputStream;

/**
 * An output stream for CMS content that reports whether it is still open.
 */
public abstract class CmsOutputStream extends OutputStream {

    /**
     * Lets callers tell a closed stream from one they can still write.
     */
    public abstract boolean isOpen();
}
