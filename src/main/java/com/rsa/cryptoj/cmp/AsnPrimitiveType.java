package com.rsa.cryptoj.cmp;

/**
 * Base of the types of single values (BOOLEAN, ENUMERATED, the universal types).
 */
public abstract class AsnPrimitiveType extends Asn1Encodable {

    AsnPrimitiveType(final int tagClass, final int tag, final int universalTag, final String module) {
        super(tagClass, tag, universalTag, module);
    }

    /** A node passes through; any other value does not fit this type. */
    @Override
    ASN1Node fromObject(final Object value) {
        // An existing node is used as is, with no check that it matches this type.
        if (value instanceof ASN1Node) {
            return (ASN1Node) value;
        }
        // A null value also gets this message instead of failing on getClass.
        throw new AsnParseException("Cannot encode " + (value == null ? "null" : value.getClass().getName())
                + " as " + this);
    }
}
