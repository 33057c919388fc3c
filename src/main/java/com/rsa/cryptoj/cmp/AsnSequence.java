package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSet;

/**
 * A SEQUENCE or SET. Built from a template it has one slot per field (null when absent), which can also
 * be reached by field name or field tag.
 */
public class AsnSequence extends ASN1Node {

    private final ASN1Node[] children;
    private final boolean set;
    private final Asn1Builder.Field[] fields;
    /** Decoded: the children lack their fields' explicit tags, which encoding adds back. */
    private final boolean decoded;

    AsnSequence(final ASN1Node[] children, final boolean set, final Asn1Builder.Field[] fields, final boolean decoded) {
        this.children = children;
        this.set = set;
        this.fields = fields;
        this.decoded = decoded;
    }

    @Override
    ASN1Primitive value() {
        // Absent slots are null and are skipped, so only present fields are encoded.
        final ASN1EncodableVector v = new ASN1EncodableVector(children.length);
        for (int i = 0; i < children.length; i++) {
            final ASN1Node c = children[i];
            if (c != null) {
                // Field tags are added back only for decoded sequences built from a template;
                // other children are encoded as they stand.
                final Asn1Tag ft = decoded && fields != null ? fields[i].tag : null;
                // A CHOICE child is always wrapped explicitly, because a CHOICE cannot take an
                // implicit tag; implicitly tagged values of other types stay as read.
                v.add(ft != null && (ft.explicit || c.choice) ? wrap(c.toAsn1(), ft.withMode(true)) : c.toAsn1());
            }
        }
        // SET OF keeps the given order, which a PKCS #7 certificate list relies on.
        return set ? new DLSet(v) : new DERSequence(v);
    }

    @Override
    public ASN1Node get(final int index) {
        // An out-of-range index gives null, the same as an absent field.
        return index >= 0 && index < children.length ? children[index] : null;
    }

    @Override
    public ASN1Node get(final String field) {
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].name.equals(field)) {
                    return children[i];
                }
            }
        }
        // A name that matches no field falls back to the base lookup.
        return super.get(field);
    }

    @Override
    public int size() {
        return children.length;
    }

    @Override
    public ASN1Node getTagged(final Asn1ContextTag t) {
        if (fields == null) {
            return super.getTagged(t);
        }
        for (int i = 0; i < fields.length; i++) {
            // Tag equality ignores the mode, so [n] matches whether the field is explicit or
            // implicit.
            if (t.equals(fields[i].tag)) {
                return children[i];
            }
        }
        // With a template, an unknown tag gives null rather than the base lookup.
        return null;
    }
}
