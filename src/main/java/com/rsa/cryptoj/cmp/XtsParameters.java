/*
 * Extends the IV-only parameters so they also accept and produce an XTSParameterSpec, stored as a
 * single IV array; every other spec class is handled by IvParameters.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.XTSParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class XtsParameters extends IvParameters
{

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c)
        throws InvalidParameterSpecException
    {
        if (c == XTSParameterSpec.class) {
            // The IV holds 16 bytes followed by a 4-byte integer.
            final byte[] finalPart = new byte[16];
            // An IV set through a plain IvParameterSpec must also be at least 20 bytes long for
            // this conversion.
            System.arraycopy(iv, 0, finalPart, 0, finalPart.length);
            final int ss = ByteUtils.bytesToInt(iv, 16, 4);

            return new XTSParameterSpec(finalPart, ss);
        }
        return super.engineGetParameterSpec(c);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec instanceof XTSParameterSpec) {
            // Assigns iv directly, bypassing setIv.
            iv = ((XTSParameterSpec) paramSpec).convertToIV();
        } else {
            // All other specs are left to IvParameters.
            super.engineInit(paramSpec);
        }
    }

    @Override
    protected String engineToString()
    {
        return "XTSParameters";
    }
}
