/*
 * Checks JSAFE_Parameters.getNextBEROffset, which returns the offset just past one BER
 * AlgorithmIdentifier starting at a given offset. One test walks two packed identifiers, one with
 * a long-form length and one with nested indefinite lengths. The other test feeds five malformed
 * encodings and expects JSAFE_UnimplementedException for each.
 */
package com.rsa.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class AlgorithmIDTest {

    /**
     * A complete OID element: tag 0x06, length 3 and three content bytes. It serves as the first
     * element that each SEQUENCE must contain.
     */
    private static final byte[] OID = {0x06, 0x03, 0x2a, 0x03, 0x04};

    /**
     * Grows the result once per part, so cat({1}, {2, 3}) gives {1, 2, 3}.
     */
    private static byte[] cat(final byte[]... parts) {
        byte[] out = new byte[0];
        for (final byte[] p : parts) {
            final int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    @Test
    void walksPackedIdentifiersWithLongAndIndefiniteLengths() throws Exception {
        // SEQUENCE (long form, 0x81) { OID, OCTET STRING of 200 bytes }
        final byte[] first = cat(new byte[] {0x30, (byte) 0x81, (byte) 208}, OID,
                new byte[] {0x04, (byte) 0x81, (byte) 200}, new byte[200]);
        // SEQUENCE (indefinite) { OID, SEQUENCE (indefinite) { SEQUENCE (indefinite) { NULL } } }
        final byte[] second = cat(new byte[] {0x30, (byte) 0x80}, OID,
                new byte[] {0x30, (byte) 0x80, 0x30, (byte) 0x80, 0x05, 0x00, 0, 0, 0, 0, 0, 0});
        // Two junk bytes lead, so the walk starts at offset 2, and an empty SEQUENCE trails, so a
        // correct walk must stop at the end of second. The first identifier is 3 + 208 = 211
        // bytes, since its content is the 5-byte OID, a 3-byte octet-string header and 200 bytes.
        final byte[] ber = cat(new byte[] {7, 7}, first, second, new byte[] {0x30, 0x00});
        final int next = JSAFE_Parameters.getNextBEROffset(ber, 2);
        assertEquals(2 + first.length, next);
        assertEquals(next + second.length, JSAFE_Parameters.getNextBEROffset(ber, next));
    }

    @Test
    void rejectsWhatIsNotAWholeAlgorithmIdentifier() {
        final byte[][] bad = {
            cat(new byte[] {0x30, 0x08}, OID), // definite length past the end
            cat(new byte[] {0x30, (byte) 0x80}, OID), // no end-of-contents
            cat(new byte[] {0x04, 0x05}, OID), // not a SEQUENCE
            {0x30, 0x03, 0x02, 0x01, 0x01}, // no OID first
            cat(new byte[] {0x30, (byte) 0x80}, OID, new byte[] {0x30, (byte) 0x80, 0x30, (byte) 0x80, 0x30,
                (byte) 0x80, 0x30, (byte) 0x80, 0x30, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}), // too deep
        };
        for (final byte[] b : bad) {
            assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_Parameters.getNextBEROffset(b, 0));
        }
    }
}
