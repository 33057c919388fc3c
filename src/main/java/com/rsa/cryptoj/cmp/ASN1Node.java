package com.rsa.cryptoj.cmp;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * A built or decoded ASN.1 value; children are reached by index or, where a template named them, by name.
 */
public abstract class ASN1Node implements Cloneable {

    /** The name a template gave this node (a chosen alternative answers to it), or null. */
    String name;

    /** The node's own tag, implicit or explicit, or null when it keeps its universal tag. */
    Asn1Tag tag;

    /** An explicit tag wrapped around a node that already has a tag, or null. */
    Asn1Tag outer;

    /** A CHOICE or open-type value: its tags can only be explicit. */
    boolean choice;

    /** The untagged value. */
    abstract ASN1Primitive value();

    ASN1Primitive toAsn1() {
        // The node's own tag goes on first and the outer tag wraps it.
        return wrap(wrap(value(), tag), outer);
    }

    static ASN1Primitive wrap(final ASN1Primitive v, final Asn1Tag t) {
        // tagClass is 0 to 3, and the shift puts it in the top two bits of the identifier octet.
        // For example, context-specific (2) gives 0x80.
        return t == null ? v : new DERTaggedObject(t.explicit, t.tagClass << 6, t.number, v).toASN1Primitive();
    }

    public ASN1Node get(final int index) {
        return null;
    }

    /** The named field or element; a chosen alternative also answers to its own name. */
    public ASN1Node get(final String field) {
        return field.equals(name) ? this : null;
    }

    public int size() {
        return 0;
    }

    /** The child carrying the given tag, or null. */
    public ASN1Node getTagged(final Asn1ContextTag t) {
        for (int i = 0; i < size(); i++) {
            final ASN1Node c = get(i);
            // A child matches by its own tag or its outer tag.
            if (c != null && (t.equals(c.tag) || t.equals(c.outer))) {
                return c;
            }
        }
        return null;
    }

    /** The node's tag: its own (as a chosen alternative's), else its universal tag. */
    public Asn1Tag getTag() {
        if (tag != null) {
            return tag;
        }
        final int id = Asn1Builder.idOf(value());
        // The top two bits of id hold the tag class.
        return new Asn1Tag(id >>> 30, Asn1Builder.tagNumber(id), false);
    }

    /** Wraps this node in the explicit tag and returns it. */
    public ASN1Node explicitTag(final Asn1ContextTag t) {
        // The first explicit tag becomes the node's own tag, and a second wraps it as outer. A
        // further one replaces outer.
        if (tag == null) {
            tag = t.withMode(true);
        } else {
            outer = t.withMode(true);
        }
        return this;
    }

    /** Replaces this node's outer tag with the implicit tag (explicit for a CHOICE) and returns it. */
    public ASN1Node implicitTag(final Asn1ContextTag t) {
        // A CHOICE or an explicitly tagged node stays explicit, since an implicit tag would hide
        // the inner tag. outer is left as it is.
        tag = t.withMode(choice || tag != null && tag.explicit);
        return this;
    }

    /** The DER encoding of the value, without the node's tags. */
    public byte[] getEncoded() {
        return Asn1Builder.der(value());
    }

    ASN1Node copy() {
        try {
            // The copy is shallow, so tag objects are shared with the original.
            return (ASN1Node) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Nodes are equal when their encodings, tags included, are. */
    @Override
    public boolean equals(final Object obj) {
        // Equality uses the full encoding, so the same value under different tags is unequal.
        // hashCode uses the same encoding, keeping the two consistent.
        return obj instanceof ASN1Node && Arrays.equals(Asn1Builder.encode(this), Asn1Builder.encode((ASN1Node) obj));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(Asn1Builder.encode(this));
    }

    @Override
    public String toString() {
        return String.valueOf(value());
    }
}
