/*
 * Holds a BOOLEAN and gives it to Bouncy Castle as an ASN1Boolean when encoded; toString gives
 * "true" or "false".
 */
package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A BOOLEAN value.
 */
public class AsnBooleanValue extends ASN1Node {

    private final boolean value;

    AsnBooleanValue(final AsnBooleanType type, final boolean value) {
        this.value = value;
    }

    @Override
    ASN1Primitive value() {
        return ASN1Boolean.getInstance(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
