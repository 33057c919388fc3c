/*
 * Holds one DSAParameterSpec for AlgorithmParameters and converts it to and from the DER Dss-Parms
 * sequence of p, q and g. Init stores a DSAParameterSpec, or clears it on a ResetParameterSpec.
 * Get returns the stored spec, while encode and decode go through the Bouncy Castle DSAParameter
 * type.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.AbstractParameters;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.ResetParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import org.bouncycastle.asn1.x509.DSAParameter;

/** AlgorithmParameters "DSA": p, q, g; DER as Dss-Parms (RFC 3279). */
public final class DsaParameters extends AbstractParameters {
    /**
     * Null until init or decode, and null again after clear.
     */
    private DSAParameterSpec spec;

    public DsaParameters(FipsContext fipsContext, List<DeviceType> deviceTypes) {
    }

    @Override
    protected String algorithmName() {
        return "DSA";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (paramSpec instanceof ResetParameterSpec) {
            clear();
        } else if (paramSpec instanceof DSAParameterSpec) {
            spec = (DSAParameterSpec) paramSpec;
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        // Accepts DSAParameterSpec or any supertype such as AlgorithmParameterSpec and returns the
        // stored object itself; an empty holder throws.
        if (c.isAssignableFrom(DSAParameterSpec.class) && spec != null) {
            return spec;
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected byte[] encodeParams() throws IOException {
        // Only p, q and g are written, in that order.
        return new DSAParameter(spec.getP(), spec.getQ(), spec.getG()).getEncoded("DER");
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        try {
            DSAParameter p = DSAParameter.getInstance(paramData);
            // A fresh spec is built from the parsed values, and any parse failure in this block
            // becomes IOException.
            spec = new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
        } catch (RuntimeException e) {
            throw new IOException("Invalid DSA parameters encoding.");
        }
    }

    @Override
    protected void clear() {
        spec = null;
    }
}
