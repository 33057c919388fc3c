/*
 * Keeps GCM parameters in the superclass IV using a fixed layout: byte 0 holds the tag length in
 * bytes, bytes 1 to 8 the AAD length as a long, and the nonce follows. Both the JDK and the
 * provider GCMParameterSpec are packed into this form and rebuilt from it. The DER form, from the
 * static encode and decode, holds only the nonce and the ICV length. Decoding therefore stores an
 * AAD length of -1.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.ByteUtils;
import com.rsa.cryptoj.cmp.IvParameters;
import com.rsa.jsafe.provider.GCMParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/** AlgorithmParameters "GCM": kept in the module's IV form (tag bytes, AAD length, nonce); DER as RFC 5084. */
public final class GcmParameters extends IvParameters {

    @Override
    protected String algorithmName() {
        return "GCM";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        // The JDK spec gives the tag in bits, so 128 becomes 16 bytes. It carries no AAD length,
        // so -1 is stored.
        if (spec instanceof javax.crypto.spec.GCMParameterSpec) {
            javax.crypto.spec.GCMParameterSpec s = (javax.crypto.spec.GCMParameterSpec) spec;
            set(s.getTLen() / 8, -1L, s.getIV());
        } else if (spec instanceof GCMParameterSpec) {
            GCMParameterSpec s = (GCMParameterSpec) spec;
            set(s.getTagLength(), s.getAuthenticatedDataLength(), s.getInitializationVector());
        } else {
            // Other specs, such as a plain IvParameterSpec, go to the superclass.
            super.engineInit(spec);
        }
    }

    private void set(int tagLen, long aadLen, byte[] nonce) throws InvalidParameterSpecException {
        // A 9-byte header comes before the nonce, so a 12-byte nonce gives a 21-byte IV.
        byte[] iv = new byte[9 + nonce.length];
        // The tag length must fit in one byte.
        iv[0] = (byte) tagLen;
        ByteUtils.writeLong(aadLen, iv, 1);
        System.arraycopy(nonce, 0, iv, 9, nonce.length);
        super.engineInit(new IvParameterSpec(iv));
    }

    private byte[] iv() throws InvalidParameterSpecException {
        // Reads back the packed IV that set stored in the superclass.
        return ((IvParameterSpec) super.engineGetParameterSpec(IvParameterSpec.class)).getIV();
    }

    /** RFC 5084 GCMParameters / CCMParameters: SEQUENCE { nonce OCTET STRING, icvLen INTEGER DEFAULT 12 }. */
    static byte[] encode(byte[] nonce, int icvLen) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(nonce));
        // 12 is the DEFAULT, so DER leaves it out: an icvLen of 16 gives SEQUENCE {nonce, 16}, and
        // 12 gives SEQUENCE {nonce}.
        if (icvLen != 12) {
            v.add(new ASN1Integer(icvLen));
        }
        try {
            return new DERSequence(v).getEncoded();
        } catch (IOException e) {
            // Encoding is done in memory, so an IOException is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The icvLen and nonce of an encoding made by {@link #encode}. */
    static Object[] decode(byte[] der) throws IOException {
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(der);
            // A missing second element means the default of 12.
            int icvLen = s.size() > 1 ? ASN1Integer.getInstance(s.getObjectAt(1)).intValueExact() : 12;
            // Only ICV lengths 4 to 16 and at most two elements are accepted; an icvLen of 3, for
            // example, is rejected.
            if (s.size() > 2 || icvLen < 4 || icvLen > 16) {
                throw new IOException("Invalid ICV length.");
            }
            // The result holds an Integer ICV length followed by the nonce bytes.
            return new Object[] {icvLen, ASN1OctetString.getInstance(s.getObjectAt(0)).getOctets()};
        } catch (RuntimeException e) {
            throw new IOException("Invalid parameters encoding.");
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        if (c == javax.crypto.spec.GCMParameterSpec.class || c == GCMParameterSpec.class) {
            byte[] iv = iv();
            // The nonce is everything after the 9-byte header.
            byte[] nonce = Arrays.copyOfRange(iv, 9, iv.length);
            // The provider spec gets the tag bytes and the AAD length. The JDK spec gets bits, so
            // 16 bytes gives 128.
            return c == GCMParameterSpec.class ? new GCMParameterSpec(iv[0], ByteUtils.toLong(iv, 1, 8), nonce, false)
                    : new javax.crypto.spec.GCMParameterSpec(iv[0] * 8, nonce);
        }
        return super.engineGetParameterSpec(c);
    }

    @Override
    protected byte[] encodeParams() {
        try {
            byte[] iv = iv();
            // The AAD length is not encoded and is lost in the DER form.
            return encode(Arrays.copyOfRange(iv, 9, iv.length), iv[0]);
        } catch (InvalidParameterSpecException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        Object[] p = decode(paramData);
        try {
            set((Integer) p[0], -1L, (byte[]) p[1]);
        } catch (InvalidParameterSpecException e) {
            throw new IOException(e.getMessage());
        }
    }
}
