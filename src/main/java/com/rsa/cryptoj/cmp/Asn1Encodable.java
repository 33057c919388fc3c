package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 type: builds nodes from Java values and reads them from encodings. A type may carry a tag
 * (tag class 0..3, or -1 for none) in place of its universal tag.
 */
public abstract class Asn1Encodable {

    final int tagClass;
    final int tag;
    final int universalTag;
    final String module;
    /** Whether the type's tag wraps the value rather than replacing its universal tag. */
    boolean explicit;

    Asn1Encodable(final int tagClass, final int tag, final int universalTag, final String module) {
        this.tagClass = tagClass;
        this.tag = tag;
        this.universalTag = universalTag;
        this.module = module;
    }

    /** A node of this type for the value. */
    abstract ASN1Node fromObject(Object value);

    /** A node of this type from the content octets of its encoding. */
    abstract ASN1Node fromBytes(byte[] content);

    /** This type under another tag (-1 for its universal tag). */
    abstract Asn1Encodable newType(int tagClass, int tagNumber, String module);

    /** This type explicitly tagged with the context tag. */
    public Asn1Encodable withTag(final Asn1ContextTag t) {
        // Only the tag changes and the module carries over; explicit is set on the new type, so
        // this type is left as it was.
        final Asn1Encodable e = newType(2, t.getNumber(), module);
        e.explicit = true;
        return e;
    }

    /** The type's own tag, or null when it has its universal tag. */
    Asn1Tag ownTag() {
        // A class of -1 marks an untagged type, so no tag object is made for it.
        return tagClass < 0 ? null : new Asn1Tag(tagClass, tag, explicit);
    }

    Asn1Encodable untagged() {
        // An untagged type is returned as is; a tagged one is rebuilt under its universal tag.
        return tagClass < 0 ? this : newType(-1, universalTag, module);
    }

    /** Whether an untagged element with the given identifier is a value of this type. */
    boolean accepts(final int id) {
        return id == universalTag;
    }

    /** Reads an untagged value of this type. */
    ASN1Node decodeUntagged(final ASN1Primitive p) {
        // The value is re-encoded as DER and stripped to its content octets, since fromBytes takes
        // no identifier or length.
        return fromBytes(Asn1Builder.contents(Asn1Builder.der(p)));
    }

    @Override
    public String toString() {
        // The trailing space separates the tag from the type name that subclasses append.
        return tagClass < 0 ? "" : ownTag() + " ";
    }
}
