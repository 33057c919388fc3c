package com.rsa.cryptoj.cmp;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A quick look at the start of a stream for a PFX header (a SEQUENCE whose first field is
 * INTEGER 3). It reads only from a stream that can be reset, and leaves it where it was.
 */
final class ProbeSupport {

    private ProbeSupport() {
    }

    static boolean matches(final DataInputStream in) throws IOException {
        if (!in.markSupported()) {
            return false;
        }
        // The probe reads at most 9 bytes: the tag, the length byte, up to 4 length octets and the
        // 3 bytes of INTEGER 3. A 16-byte mark covers that.
        in.mark(16);
        try {
            if (in.read() != 0x30) {
                return false;
            }
            final int len = in.read();
            // Short-form lengths and 1- to 4-octet long forms pass. The indefinite form 0x80 and
            // end of stream (-1) are refused.
            if (len > 0x84 || len == 0x80 || len < 0) {
                return false;
            }
            if (len > 0x80) {
                in.skipBytes(len & 0x7F);
            }
            return in.read() == 0x02 && in.read() == 0x01 && in.read() == 0x03;
        } finally {
            in.reset();
        }
    }
}
