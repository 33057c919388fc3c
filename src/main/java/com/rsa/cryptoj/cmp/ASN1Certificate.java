package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * A value of an open type (ANY: a certificate, a bag value, a content) kept as read, with its encoding;
 * the elements of a SEQUENCE or SET value can still be reached by index.
 */
public class ASN1Certificate extends ASN1Node {

    private final ASN1Primitive raw;
    private final byte[] encoding;
    private ASN1Node elements;

    ASN1Certificate(final ASN1Primitive raw, final byte[] encoding) {
        this.raw = raw;
        this.encoding = encoding;
        // Marked as a choice, so implicitTag keeps its tags explicit and the value's own tag stays
        // readable.
        this.choice = true;
    }

    @Override
    ASN1Primitive value() {
        return raw;
    }

    /** The value's encoding: the bytes read when they were kept, else as parsed. */
    @Override
    public byte[] getEncoded() {
        try {
            // The kept bytes are cloned so callers cannot change them.
            return encoding != null ? encoding.clone() : raw.getEncoded();
        } catch (IOException e) {
            throw new AsnParseException("Cannot encode value", e);
        }
    }

    public ByteBuffer getValueBuffer() {
        return ByteBuffer.wrap(getEncoded());
    }

    private ASN1Node elements() {
        // Built on first use, and only for SEQUENCE or SET. Other values have no elements: get
        // gives null and size gives 0.
        if (elements == null && (raw instanceof ASN1Sequence || raw instanceof ASN1Set)) {
            elements = Asn1Builder.generic(raw);
        }
        return elements;
    }

    @Override
    public ASN1Node get(final int index) {
        return elements() == null ? null : elements.get(index);
    }

    @Override
    public int size() {
        return elements() == null ? 0 : elements.size();
    }
}
