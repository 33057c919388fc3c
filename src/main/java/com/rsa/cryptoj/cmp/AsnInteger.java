/*
 * Holds an INTEGER of any size as a BigInteger, encodes it as Bouncy Castle's ASN1Integer, and
 * reads it back either whole or as a checked int.
 */
package com.rsa.cryptoj.cmp;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An INTEGER value.
 */
public class AsnInteger extends ASN1Node {

    private final BigInteger value;

    public AsnInteger(final long value) {
        this(BigInteger.valueOf(value));
    }

    public AsnInteger(final BigInteger value) {
        this.value = value;
    }

    @Override
    ASN1Primitive value() {
        return new ASN1Integer(value);
    }

    /** The value; one that does not fit an int is rejected. */
    public int intValue() {
        // bitLength leaves out the sign, so 31 bits is exactly the int range: 2^31 has bitLength
        // 32 and is rejected, while -2^31 has bitLength 31 and passes.
        if (value.bitLength() > 31) {
            throw new AsnParseException("INTEGER value too large: " + value);
        }
        return value.intValue();
    }

    public BigInteger getValue() {
        return value;
    }
}
