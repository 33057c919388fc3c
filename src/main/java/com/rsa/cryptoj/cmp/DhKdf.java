/*
 * Derives key material per RFC 2631 by hashing the agreed secret ZZ followed by a DER OtherInfo
 * block, once per counter value, until enough bytes exist. deriveKey runs the loop and calls
 * otherInfo for each round's block; the digest lookup and the counter encoding come from EcdhKdf,
 * and encoding failures surface as CMSException.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * The Diffie-Hellman key derivation of RFC 2631 (2.1.2) for CMS key agreement.
 */
final class DhKdf {

    private DhKdf() {
    }

    /**
     * Derives length bytes as Hash(ZZ || OtherInfo) for counter = 1, 2, ..., where OtherInfo names the
     * key wrap algorithm, the counter, the optional partyAInfo (the UKM) and the key length in bits.
     */
    static byte[] deriveKey(final AlgorithmId wrapAlgorithm, final byte[] ukm, final byte[] zz, final int length,
            final AlgorithmId digest, final FipsContext context) throws CMSException {
        final MessageDigestImpl md = EcdhKdf.digest(digest, context);
        final byte[] out = new byte[length];
        try {
            // Each round copies one whole digest and the last is cut short; e.g. length 40 with a
            // 32-byte hash takes 32 bytes at counter 1 and 8 at counter 2, after which done is 64
            // and the loop ends. A length of 0 runs no rounds and returns an empty array.
            for (int counter = 1, done = 0; done < length; counter++) {
                // The key size field is the whole output in bits, length * 8, the same in every
                // round; only the counter changes.
                final byte[] otherInfo = otherInfo(wrapAlgorithm, counter, ukm, length * 8);
                md.engineUpdate(zz, 0, zz.length);
                md.engineUpdate(otherInfo, 0, otherInfo.length);
                final byte[] h = md.engineDigest();
                System.arraycopy(h, 0, out, done, Math.min(h.length, length - done));
                done += h.length;
            }
        } catch (IOException e) {
            throw new CMSException(e);
        }
        return out;
    }

    private static byte[] otherInfo(final AlgorithmId wrapAlgorithm, final int counter, final byte[] ukm,
            final int bits) throws IOException {
        final ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(wrapAlgorithm.toString()),
            new DEROctetString(EcdhKdf.counter(counter))}));
        // partyAInfo [0] is left out when there is no UKM; the explicit [2] suppPubInfo holding
        // the bit length is always present.
        if (ukm != null) {
            v.add(new DERTaggedObject(true, 0, new DEROctetString(ukm)));
        }
        v.add(new DERTaggedObject(true, 2, new DEROctetString(EcdhKdf.counter(bits))));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }
}
