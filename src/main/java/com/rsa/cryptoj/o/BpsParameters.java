/*
 * Stores BPS parameters in the IV slot that IvParameters already manages. A BPSParameterSpec is
 * turned into IV bytes on init and rebuilt from those bytes when asked for. Any other spec or
 * class is passed straight to the parent.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.ByteUtils;
import com.rsa.cryptoj.cmp.IvParameters;
import com.rsa.jsafe.provider.BPSParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

/** AlgorithmParameters "BPS": the tweak and radix in the module's IV form (BPSParameterSpec.convertToIV). */
public final class BpsParameters extends IvParameters {

    @Override
    protected String algorithmName() {
        return "BPS";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        super.engineInit(spec instanceof BPSParameterSpec
                ? new IvParameterSpec(((BPSParameterSpec) spec).convertToIV()) : spec);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        if (c == BPSParameterSpec.class) {
            // The stored bytes come back through the parent's IvParameterSpec path, so this reads
            // exactly what engineInit stored.
            byte[] iv = ((IvParameterSpec) super.engineGetParameterSpec(IvParameterSpec.class)).getIV();
            // The IV is split at its last four bytes, which are read as one int, while the bytes
            // before them become the byte array; a 12-byte IV gives an 8-byte array and an int
            // from bytes 8 to 11.
            return new BPSParameterSpec(ByteUtils.bytesToInt(iv, iv.length - 4, 4),
                    Arrays.copyOf(iv, iv.length - 4));
        }
        return super.engineGetParameterSpec(c);
    }
}
