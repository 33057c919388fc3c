package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/**
 * A BIT STRING value: its octets and the number of unused bits in the last one.
 */
public class BerBitString extends ASN1Node {

    private final byte[] bytes;
    private final int unusedBits;

    BerBitString(final byte[] bytes, final int unusedBits) {
        this.bytes = bytes;
        this.unusedBits = unusedBits;
    }

    /** A named-bit list; trailing zero bits are dropped as DER requires. */
    static BerBitString fromBits(final boolean[] bits) {
        // Example: bits {true, false, true, false, false} give n = 3, one octet 0xA0 and 5 unused
        // bits.
        int n = bits.length;
        while (n > 0 && !bits[n - 1]) {
            n--;
        }
        final byte[] b = new byte[(n + 7) / 8];
        for (int i = 0; i < n; i++) {
            if (bits[i]) {
                // Bit 0 is the most significant bit of the first octet.
                b[i / 8] |= 0x80 >>> (i % 8);
            }
        }
        // The outer % 8 makes n = 8 give 0 unused bits, not 8; n = 0 gives no octets and 0.
        return new BerBitString(b, (8 - n % 8) % 8);
    }

    @Override
    ASN1Primitive value() {
        return new DERBitString(bytes, unusedBits);
    }

    /** The octets, including the unused bits of the last one. */
    public byte[] getBytes() {
        return bytes;
    }

    public int getUnusedBits() {
        return unusedBits;
    }

    /** One entry per used bit, first bit first. */
    public boolean[] getBits() {
        // Example: 2 octets with 3 unused bits give 13 entries.
        final boolean[] bits = new boolean[bytes.length * 8 - unusedBits];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (bytes[i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        return bits;
    }
}
