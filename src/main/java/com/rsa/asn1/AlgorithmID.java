/*
 * Finds the end of a BER AlgorithmIdentifier in a byte array without decoding it. findNextOffset
 * checks the SEQUENCE and OBJECT IDENTIFIER tags. skip then jumps over definite lengths and walks
 * indefinite ones child by child to their end-of-contents octets, with depth bounding the nesting.
 * byteAt turns reads past the array into ASN_Exception.
 */
package com.rsa.asn1;

/** Walks BER-encoded AlgorithmIdentifiers packed in a byte array. */
public final class AlgorithmID {

    private AlgorithmID() {
    }

    /**
     * The offset just past the AlgorithmIdentifier (a SEQUENCE opening with an OBJECT IDENTIFIER)
     * that starts at offset. Indefinite lengths may nest up to depth levels.
     */
    public static int findNextOffset(final byte[] ber, final int offset, final int depth) throws ASN_Exception {
        // header()[0] is where the SEQUENCE content starts, which is the first child's tag: for 30
        // 0D 06 09 that is offset 2.
        if (byteAt(ber, offset) != 0x30 || byteAt(ber, header(ber, offset)[0]) != 0x06) {
            throw new ASN_Exception("Not an AlgorithmIdentifier");
        }
        return skip(ber, offset, depth);
    }

    private static int skip(final byte[] ber, final int offset, final int depth) throws ASN_Exception {
        final int[] h = header(ber, offset);
        if (h[1] >= 0) {
            if (h[1] > ber.length - h[0]) {
                throw new ASN_Exception("Truncated BER");
            }
            return h[0] + h[1];
        }
        if (depth <= 0) {
            throw new ASN_Exception("Indefinite lengths nested too deeply");
        }
        int pos = h[0];
        // Each child is skipped with one less depth until two zero bytes, which the return then
        // steps past.
        while (byteAt(ber, pos) != 0 || byteAt(ber, pos + 1) != 0) {
            pos = skip(ber, pos, depth - 1);
        }
        return pos + 2;
    }

    /** The content offset and length (-1 for indefinite) of the element at offset. */
    private static int[] header(final byte[] ber, final int offset) throws ASN_Exception {
        int pos = offset;
        final int tag = byteAt(ber, pos++);
        if ((tag & 0x1f) == 0x1f) {
            while ((byteAt(ber, pos++) & 0x80) != 0) {
                continue;
            }
        }
        int len = byteAt(ber, pos++);
        // An indefinite length is refused unless bit 0x20 marks the element constructed.
        if (len == 0x80) {
            if ((tag & 0x20) == 0) {
                throw new ASN_Exception("Indefinite length on a primitive element");
            }
            return new int[] {pos, -1};
        }
        // The long form counts its length bytes in the low seven bits, at most three: 82 01 00
        // gives 256.
        if (len > 0x80) {
            final int n = len & 0x7f;
            if (n > 3) {
                throw new ASN_Exception("Length too large");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = len << 8 | byteAt(ber, pos++);
            }
        }
        return new int[] {pos, len};
    }

    private static int byteAt(final byte[] ber, final int i) throws ASN_Exception {
        if (i >= ber.length) {
            throw new ASN_Exception("Truncated BER");
        }
        return ber[i] & 0xff;
    }
}
