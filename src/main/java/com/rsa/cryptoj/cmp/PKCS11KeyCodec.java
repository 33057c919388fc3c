package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.io.IOException;

/** The "PKCS11Key" encoding of a token key: SEQUENCE { manufacturerId OCTET STRING, keyId OCTET STRING }. */
final class PKCS11KeyCodec {

    private PKCS11KeyCodec() {
    }

    static byte[] encodeKey(byte[] manufacturerId, byte[] keyId) throws IOException {
        return new DERSequence(new DEROctetString[] {new DEROctetString(manufacturerId), new DEROctetString(keyId)})
                .getEncoded();
    }

    /** The manufacturer ID and the key ID; IllegalArgumentException when the encoding is not one. */
    static byte[][] decodeKey(byte[] encoded) {
        ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
        if (seq.size() != 2) {
            throw new IllegalArgumentException("Not a PKCS11Key encoding");
        }
        return new byte[][] {ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets(),
                ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets()};
    }
}
