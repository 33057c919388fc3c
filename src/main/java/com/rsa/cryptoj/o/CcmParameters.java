/*
 * Keeps CCM parameters in the IV slot of IvParameters, flattening a CCMParameterSpec to IV bytes
 * on init and rebuilding it from fixed offsets when asked. The DER form reuses GcmParameters'
 * encoder and decoder, which carry only the nonce and one small value. Get, encode and decode all
 * read the stored bytes through iv().
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.ByteUtils;
import com.rsa.cryptoj.cmp.IvParameters;
import com.rsa.jsafe.provider.CCMParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

/** AlgorithmParameters "CCM": kept in the module's IV form (CCMParameterSpec.convertToIV); DER as RFC 5084. */
public final class CcmParameters extends IvParameters {

    @Override
    protected String algorithmName() {
        return "CCM";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        super.engineInit(spec instanceof CCMParameterSpec
                ? new IvParameterSpec(((CCMParameterSpec) spec).convertToIV()) : spec);
    }

    /**
     * The parent's IvParameterSpec path is read, so every reader here sees exactly what engineInit
     * stored.
     */
    private byte[] iv() throws InvalidParameterSpecException {
        return ((IvParameterSpec) super.engineGetParameterSpec(IvParameterSpec.class)).getIV();
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        if (c == CCMParameterSpec.class) {
            byte[] iv = iv();
            // The layout read is byte 0 for the int argument, bytes 1 to 8 and 9 to 16 as two
            // longs, and byte 17 onward as the nonce; a 30-byte IV yields a 13-byte nonce.
            return new CCMParameterSpec(iv[0], Arrays.copyOfRange(iv, 17, iv.length), ByteUtils.toLong(iv, 1, 8),
                    ByteUtils.toLong(iv, 9, 8));
        }
        return super.engineGetParameterSpec(c);
    }

    @Override
    protected byte[] encodeParams() {
        try {
            byte[] iv = iv();
            // Only the nonce from byte 17 and byte 0 are written, and the two longs in bytes 1 to
            // 16 are dropped, which is why decoding sets them to 0.
            return GcmParameters.encode(Arrays.copyOfRange(iv, 17, iv.length), iv[0]);
        } catch (InvalidParameterSpecException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DER form carries no data lengths; they are read back as 0. */
    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        Object[] p = GcmParameters.decode(paramData);
        try {
            // Goes through engineInit so the rebuilt spec is converted to the IV layout just like
            // a caller's spec.
            engineInit(new CCMParameterSpec((Integer) p[0], (byte[]) p[1], 0, 0));
        } catch (InvalidParameterSpecException e) {
            // The checked spec error is rethrown as IOException, the type decodeParams declares.
            throw new IOException(e.getMessage());
        }
    }
}
