/*
 * Holds a ChaCha20 nonce and counter for AlgorithmParameters, with -1 in counter meaning no
 * counter is known. A ChaCha20ParameterSpec sets both, and the nonce is copied on the way in and
 * out. A ResetParameterSpec, whether passed to init or asked for, wipes the nonce and resets the
 * counter. The DER form keeps only the nonce, so decoding leaves the counter at -1.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.AbstractParameters;
import com.rsa.cryptoj.cmp.ResetParameterSpec;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.jsafe.provider.ChaCha20ParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/** AlgorithmParameters "ChaCha20": nonce and counter; DER is the nonce as an OCTET STRING (RFC 8103). */
public final class ChaCha20Parameters extends AbstractParameters {
    /**
     * Set by init or decode and zeroed in place by clear.
     */
    private byte[] nonce;
    private int counter = -1;

    @Override
    protected String algorithmName() {
        return "ChaCha20";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof ResetParameterSpec) {
            // ResetParameterSpec acts as a command rather than data: it clears what is held.
            clear();
        } else if (spec instanceof ChaCha20ParameterSpec) {
            // Cloned so later changes to the caller's array do not reach the stored nonce.
            nonce = ((ChaCha20ParameterSpec) spec).getNonce().clone();
            counter = ((ChaCha20ParameterSpec) spec).getCounterValue();
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        if (c == ResetParameterSpec.class) {
            // Asking for ResetParameterSpec also wipes state, and null is returned instead of a
            // spec.
            clear();
            return null;
        }
        if (c == ChaCha20ParameterSpec.class) {
            // A clone is handed out so a later clear() does not zero the caller's array.
            return new ChaCha20ParameterSpec(counter, nonce.clone());
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected byte[] encodeParams() throws IOException {
        return new DEROctetString(nonce).getEncoded();
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        try {
            nonce = ASN1OctetString.getInstance(paramData).getOctets();
            // The OCTET STRING carries no counter, so -1 marks it unknown.
            counter = -1;
        } catch (RuntimeException e) {
            // Any parse failure from the ASN.1 library surfaces as IOException.
            throw new IOException("Invalid ChaCha20 parameters encoding.");
        }
    }

    @Override
    protected void clear() {
        // Zeros the nonce array in place rather than just dropping the reference.
        SecureWipe.INSTANCE.wipe(nonce);
        counter = -1;
    }
}
