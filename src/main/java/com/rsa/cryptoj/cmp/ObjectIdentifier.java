package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An OBJECT IDENTIFIER value, compared by its dotted form.
 */
public class ObjectIdentifier extends ASN1Node {

    private final String id;

    ObjectIdentifier(final String id) {
        // Rejects a malformed dotted string.
        this.id = new ASN1ObjectIdentifier(id).getId();
    }

    @Override
    ASN1Primitive value() {
        return new ASN1ObjectIdentifier(id);
    }

    @Override
    public boolean equals(final Object obj) {
        // Only two untagged identifiers compare by dotted form; a tagged one on either side falls
        // back to ASN1Node equality.
        return obj instanceof ObjectIdentifier && tag == null && ((ObjectIdentifier) obj).tag == null
                ? id.equals(((ObjectIdentifier) obj).id) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The tag is ignored here, so the hash depends on the dotted form alone.
        return id.hashCode();
    }

    /** The dotted form, e.g. "2.5.29.19". */
    @Override
    public String toString() {
        return id;
    }
}
