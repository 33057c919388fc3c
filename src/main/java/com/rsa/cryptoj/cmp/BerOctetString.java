package com.rsa.cryptoj.cmp;

import java.nio.ByteBuffer;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * An OCTET STRING value.
 */
public class BerOctetString extends ASN1Node {

    private final byte[] octets;

    public BerOctetString(final byte[] octets) {
        this.octets = octets;
    }

    @Override
    ASN1Primitive value() {
        return new DEROctetString(octets);
    }

    /** The content octets; the array is the node's own. */
    public byte[] getValue() {
        return octets;
    }

    public ByteBuffer toByteBuffer() {
        // The buffer shares the node's array, so writes through it change the node's octets.
        return ByteBuffer.wrap(octets);
    }
}
