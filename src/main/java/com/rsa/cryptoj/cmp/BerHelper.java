package com.rsa.cryptoj.cmp;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/** DER element headers, and the SEQUENCE { AlgorithmIdentifier, OCTET STRING } of wrapped keys. */
public final class BerHelper {
    private BerHelper() {
    }

    /** The offset and length of the contents of the element at off. */
    static int[] header(byte[] ber, int off) {
        try {
            int i = off + 1;
            // Low five tag bits all set means a high tag number; the following bytes continue
            // while their top bit is set.
            if ((ber[off] & 0x1f) == 0x1f) {
                while ((ber[i++] & 0x80) != 0) {
                    // high tag number
                }
            }
            // Below 0x80 this byte is the length itself (short form).
            int len = ber[i++] & 0xff;
            if (len > 0x7f) {
                int n = len & 0x7f;
                // n = 0 is the indefinite length form, which is refused. Up to 4 length bytes fit
                // an int, and a 4-byte value with the top bit set turns negative and is caught
                // below.
                if (n == 0 || n > 4) {
                    throw new InvalidAlgorithmParameterException("Unsupported BER length");
                }
                for (len = 0; n > 0; n--) {
                    len = (len << 8) | (ber[i++] & 0xff);
                }
            }
            // The contents must fit in what remains of the array.
            if (len < 0 || len > ber.length - i) {
                throw new InvalidAlgorithmParameterException("BER element runs past its buffer");
            }
            return new int[] {i, len};
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            throw new InvalidAlgorithmParameterException("Truncated BER");
        }
    }

    /** Total length of the element at off, header included. */
    static int elementLength(byte[] ber, int off) {
        int[] h = header(ber, off);
        // Example: a 2-byte header at off 10 with length 5 gives h = {12, 5} and a total of 7.
        return h[0] - off + h[1];
    }

    /** Reads the one element at off; bytes after it are ignored. */
    static ASN1Primitive read(byte[] ber, int off) {
        try {
            // The stream runs to the end of the array, not the end of the element, so trailing
            // bytes are simply not read.
            ASN1Primitive p = new ASN1InputStream(new ByteArrayInputStream(ber, off, ber.length - off)).readObject();
            if (p == null) {
                throw new InvalidAlgorithmParameterException("No BER data");
            }
            return p;
        } catch (IOException | RuntimeException e) {
            // The exception thrown above passes through unchanged and keeps its message.
            if (e instanceof InvalidAlgorithmParameterException) {
                throw (InvalidAlgorithmParameterException) e;
            }
            throw new InvalidAlgorithmParameterException("Invalid BER: " + e.getMessage());
        }
    }

    static byte[] der(ASN1Primitive p) {
        try {
            return p.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    /**
     * Locates the OCTET STRING of a SEQUENCE { AlgorithmIdentifier, OCTET STRING } at off and
     * returns the offset and length of its contents.
     */
    public static int[] parseHeader(byte[] ber, int off) throws JSAFE_InvalidUseException {
        try {
            int inner = header(ber, off)[0];
            // inner is the first child (the AlgorithmIdentifier), and the OCTET STRING is taken as
            // the element right after it.
            int[] octets = header(ber, inner + elementLength(ber, inner));
            // The tags are checked after the headers are parsed, so bad lengths fail first; both
            // failures give the same message.
            if (ber[inner] != 0x30 || ber[inner + elementLength(ber, inner)] != 0x04) {
                throw new JSAFE_InvalidUseException("Invalid wrapped key BER.");
            }
            return octets;
        } catch (InvalidAlgorithmParameterException | ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidUseException("Invalid wrapped key BER.");
        }
    }

    /** SEQUENCE { the given AlgorithmIdentifier DER, OCTET STRING of the data }. */
    public static byte[] wrapBer(byte[] algId, int algOff, int algLen, byte[] data, int dataOff, int dataLen) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The identifier bytes are parsed again, so they must hold one valid element.
        v.add(read(Arrays.copyOfRange(algId, algOff, algOff + algLen), 0));
        v.add(new DEROctetString(Arrays.copyOfRange(data, dataOff, dataOff + dataLen)));
        return der(new DERSequence(v));
    }
}
