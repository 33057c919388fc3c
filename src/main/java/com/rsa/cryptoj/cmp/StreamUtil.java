package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
final class StreamUtil {

    private StreamUtil() {
    }

    /** Reads and discards the rest of the stream. */
    static void drain(final InputStream in) throws IOException {
        final byte[] buf = new byte[4096];
        // Returns only at end of stream; on a stream that never ends, this call never returns.
        while (in.read(buf, 0, buf.length) != -1) {
            // discard
        }
    }
}
