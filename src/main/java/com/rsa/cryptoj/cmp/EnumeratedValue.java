/*
 * Holds an ASN.1 ENUMERATED as a BigInteger, builds the Bouncy Castle form on demand, and narrows
 * it to an int only when it fits.
 */
package com.rsa.cryptoj.cmp;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ENUMERATED value.
 */
public class EnumeratedValue extends ASN1Node {

    private final BigInteger value;

    EnumeratedValue(final AsnEnumerated type, final BigInteger value) {
        this.value = value;
    }

    EnumeratedValue(final AsnEnumerated type, final long value) {
        this(type, BigInteger.valueOf(value));
    }

    /** From the two's-complement content octets. */
    EnumeratedValue(final AsnEnumerated type, final byte[] content) {
        // Content octets are read as two's complement, so {0xFF} gives -1 and {0x00, 0xFF} gives
        // 255.
        this(type, new BigInteger(content));
    }

    @Override
    ASN1Primitive value() {
        return new ASN1Enumerated(value);
    }

    public int intValue() {
        // Values in int range have a bitLength of at most 31. 2^31 has bitLength 32 and is
        // rejected, while -2^31 has bitLength 31 and is accepted.
        if (value.bitLength() > 31) {
            throw new AsnParseException("ENUMERATED value too large: " + value);
        }
        return value.intValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
