package com.rsa.cryptoj.cmp;

import java.io.InputStream;

/**
 * An input stream over CMS content that reports whether it is still open.
 */
public abstract class CmsInputStream extends InputStream {

    /**
     * Lets callers tell a closed stream from one they can still read.
     */
    public abstract boolean isOpen();
}
