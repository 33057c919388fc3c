/*
 * Describes the ASN.1 ENUMERATED type (universal tag 10) and turns Java numbers or BER content
 * octets into EnumeratedValue nodes. The shared INSTANCE has no tag; newType builds tagged or
 * named variants through the private constructor.
 */
package com.rsa.cryptoj.cmp;

import java.math.BigInteger;

public final class AsnEnumerated extends AsnPrimitiveType {
    public static final AsnEnumerated INSTANCE = new AsnEnumerated();

    private AsnEnumerated(int tag, int tagNumber, String name) {
        super(tag, tagNumber, (byte)10, name);
    }

    private AsnEnumerated() {
        this(-1, 10, null);
    }

    @Override
    ASN1Node fromObject(Object value) {
        if (value != null) {
            // BigInteger is tested before Number because it is itself a Number, and the Number
            // branch would cut it down through longValue.
            if (value instanceof BigInteger)
                return new EnumeratedValue(this, ((BigInteger)value));
            if (value instanceof Number)
                return new EnumeratedValue(this, ((Number)value).longValue());
        }
        // Null and any other value type go to the superclass conversion.
        return super.fromObject(value);
    }

    @Override
    Asn1Encodable newType(int tag, int tagNumber, String name) {
        return new AsnEnumerated(tag, tagNumber, name);
    }

    @Override
    public String toString() {
        return super.toString() + "ENUMERATED";
    }

    @Override
    ASN1Node fromBytes(byte[] content) {
        if (content == null)
            throw new IllegalArgumentException("The content parameter is null.");
        // Zero-length content counts as a parse error, while null counts as a caller error.
        if (content.length <= 0)
            throw new AsnParseException("Empty content for EnumeratedValue.");
        // Skip redundant leading 0x00 / 0xFF sign bytes, keeping the one that carries the sign
        int index = 0;
        byte b = content[index++];
        if (b == 0) {
            do {
                if ((content.length - index) <= 0) {
                    break;
                }
                b = content[index++];
            } while (b == 0);
            if (b < 0)
                index--;
        } else if (b == -1) {
            do {
                if ((content.length - index) <= 0) {
                    break;
                }
                b = content[index++];
            } while (b == -1);
            if (b >= 0)
                index--;
        }
        // Step back so the copy starts at the last sign byte kept. For 00 00 80 the scan stops at
        // index 3, drops to 2 because 80 is negative, then to 1, which gives 00 80. For 00 05 it
        // gives 05, and a lone 00 stays 00.
        index--;
        return new EnumeratedValue(this, ByteArrayUtil.copyRange(content, index, content.length - index));
    }
}
