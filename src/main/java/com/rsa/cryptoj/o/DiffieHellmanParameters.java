/*
 * Holds one DHParameterSpec for AlgorithmParameters and moves it to and from DER in one of two
 * layouts. Encoding picks the X9.42 DomainParameters form only for an X942DHParameterSpec with a
 * non-null q; otherwise it writes the PKCS #3 DHParameter form of p, g and l. Decoding decides by
 * the size of the third INTEGER, because both layouts are SEQUENCEs of INTEGERs. A
 * ResetParameterSpec on init clears the spec.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.AbstractParameters;
import com.rsa.cryptoj.cmp.ResetParameterSpec;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;

/**
 * AlgorithmParameters "DiffieHellman": PKCS#3 DHParameter for a DHParameterSpec, X9.42 DomainParameters
 * for an X942DHParameterSpec (one with a subprime q).
 */
public final class DiffieHellmanParameters extends AbstractParameters {
    /**
     * Null until set by init or decode, and null again after clear.
     */
    private DHParameterSpec spec;

    @Override
    protected String algorithmName() {
        return "DiffieHellman";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (paramSpec instanceof ResetParameterSpec) {
            clear();
        } else if (paramSpec instanceof DHParameterSpec) {
            // Stored as given, so an X942DHParameterSpec keeps its subtype and encoding can see q.
            spec = (DHParameterSpec) paramSpec;
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        // Returns the stored object when the requested class is its type or a supertype;
        // DHParameterSpec.class works for an X942DHParameterSpec, but X942DHParameterSpec.class
        // fails for a plain one.
        if (spec != null && c.isInstance(spec)) {
            return spec;
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected byte[] encodeParams() throws IOException {
        // A plain spec, or an X9.42 one without q, falls back to p, g and the private value
        // length.
        if (!(spec instanceof X942DHParameterSpec) || ((X942DHParameterSpec) spec).getQ() == null) {
            return new DHParameter(spec.getP(), spec.getG(), spec.getL()).getEncoded("DER");
        }
        X942DHParameterSpec x = (X942DHParameterSpec) spec;
        // Validation parameters are written only when both seed and counter exist, and
        // intValueExact throws if the counter does not fit in an int.
        ValidationParams v = x.getSeed() == null || x.getPGenCounter() == null ? null
                : new ValidationParams(x.getSeed(), x.getPGenCounter().intValueExact());
        return new DomainParameters(x.getP(), x.getG(), x.getQ(), x.getJ(), v).getEncoded("DER");
    }

    /** A third INTEGER longer than 32 bits is a subprime (X9.42), else a private value length (PKCS#3). */
    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(paramData);
            // A PKCS #3 length of 160 is 8 bits and takes the first branch, while a 224-bit X9.42
            // q takes the second; a sequence of two elements is always read as PKCS #3.
            if (s.size() < 3 || ASN1Integer.getInstance(s.getObjectAt(2)).getValue().bitLength() <= 32) {
                DHParameter p = DHParameter.getInstance(s);
                BigInteger l = p.getL();
                // An absent length becomes 0.
                spec = new DHParameterSpec(p.getP(), p.getG(), l == null ? 0 : l.intValueExact());
            } else {
                DomainParameters d = DomainParameters.getInstance(s);
                ValidationParams v = d.getValidationParams();
                spec = new X942DHParameterSpec(d.getP(), d.getG(), d.getQ(), d.getJ(), v == null ? null : v.getSeed(),
                        v == null ? null : v.getPgenCounter());
            }
        } catch (RuntimeException e) {
            // Any ASN.1, cast or intValueExact failure becomes the same IOException.
            throw new IOException("Invalid DH parameters encoding.");
        }
    }

    @Override
    protected void clear() {
        spec = null;
    }
}
