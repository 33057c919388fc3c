package com.rsa.cryptoj.cmp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fixed parameter resources beside this class. Format: a sequence of entries, each a
 * 4-byte big-endian length followed by that many bytes. FixedDHParams.bin holds, for 1024 and
 * 2048 bits, p, g, the private value length in bits (4 bytes) and q, then for 512 bits p, g and
 * the length: RFC 2409 group 2, RFC 7919 ffdhe2048 and a generated 512-bit safe prime.
 * FixedDSAParams.bin holds p, q, g for 512 bits, then for 1024, 2048 and 3072 bits p, q, g, the
 * FIPS 186 seed, the counter (4 bytes) and the generation digest's name ("SHA1", "SHA224",
 * "SHA256").
 */
final class ResourceParamLoader {
    private ResourceParamLoader() {
    }

    static byte[][] load(String name) {
        // The name resolves relative to this class's package unless it starts with "/". A missing
        // resource is an IllegalStateException.
        try (InputStream in = ResourceParamLoader.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + name);
            }
            DataInputStream data = new DataInputStream(in);
            List<byte[]> entries = new ArrayList<>();
            while (true) {
                int len;
                try {
                    // End of stream at an entry boundary ends the list normally. Fewer than 4
                    // trailing bytes also raise EOFException here, so such a fragment is dropped.
                    len = data.readInt();
                } catch (EOFException end) {
                    return entries.toArray(new byte[0][]);
                }
                byte[] b = new byte[len];
                // A stream that ends inside an entry's bytes is an IOException and fails the whole
                // load.
                data.readFully(b);
                entries.add(b);
            }
        } catch (IOException e) {
            // Read failures become unchecked, and the stream is closed by the try-with-resources
            // either way.
            throw new IllegalStateException("Cannot read resource " + name, e);
        }
    }
}
