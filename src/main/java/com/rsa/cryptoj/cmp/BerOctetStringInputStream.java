package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;

/**
 * Streams the content octets of a BER OCTET STRING, whether primitive or constructed, stopping at
 * the depth where the element ends.
 */
public final class BerOctetStringInputStream extends CmsInputStream {
    private final Closeable closeable;
    private final BerInputStream parser;
    /**
     * open goes false on close; eof goes true when the element's end is reached. They are separate
     * states.
     */
    private boolean open = true;
    private boolean eof;
    /**
     * The parser depth at which a missing header or data means this element has ended.
     */
    private final int endPosition;

    public BerOctetStringInputStream(BerInputStream parser, Closeable closeable) {
        this.closeable = closeable;
        this.parser = parser;
        // For a constructed element the end is one level up from its current depth, because its
        // children are read one level deeper.
        endPosition = parser.getDepth() - (parser.isConstructed() ? 1 : 0);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (open) {
            try {
                // Unread content is drained so the parser ends up past this element. finish then
                // runs the closeable.
                if (!eof)
                    StreamUtil.drain(this);
            } finally {
                // The stream is marked closed even if draining fails.
                open = false;
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if (!open)
            throw new IOException("Stream is closed.");
        // Once the end has been seen, reads return -1 without touching the parser again.
        if (eof)
            return -1;

        for (; ; ) {

            // If this is a constructed element descend into it and continue.
            if (!parser.isConstructed()) {

                // Read raw bytes from this element.
                int n = parser.read(b, off, len);
                // Zero counts as data, so only -1 moves on to the next element or the end.
                if (n >= 0)
                    return n;

                // Reached end of element?
                if (parser.getDepth() == endPosition) {
                    // finish sets eof before closing, so the closeable is closed at most once.
                    finish();
                    return -1;
                }
            }

            // Read headers until we find a primitive element.
            do {
                // A missing header at the end depth means the element is exhausted; above it, a
                // nested segment has ended and the next header is read.
                if (!parser.readHeader()) {
                    if (parser.getDepth() == endPosition) {
                        finish();
                        return -1;
                    }
                } else if (parser.getTag() != 4) {
                    // Inside a constructed OCTET STRING, every segment must itself be an OCTET
                    // STRING (universal tag 4).
                    throw new CMSException();
                }
            } while (parser.isConstructed() || !parser.isReadable());
        }
    }

    private void finish() throws IOException {
        eof = true;
        if (closeable != null)
            closeable.close();
    }

    @Override
    public int read() throws IOException {
        // A single-byte read goes through the block read so segment handling lives in one place.
        // The byte is returned as 0 to 255.
        byte[] b = new byte[1];
        int r = read(b);
        if (r == -1)
            return -1;
        return b[0] & 0xFF;
    }

}
