/*
 * Keeps an OAEPParameterSpec for OAEP encryption and converts it to and from its BER form through
 * DhParamBerEncoder. Only MGF1 with a specified P source is accepted, whether the spec comes from
 * engineInit or from decodeParams, and this lets encodeParams cast those parts without checks.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Implementation of {@link AlgorithmParameters} for EME-OAEP encryption scheme.
 */
public class OaepParameters extends AbstractParameters
{
    /**
     * Null until engineInit or decodeParams succeeds, and null again after clear.
     */
    private OAEPParameterSpec spec;

    @Override
    protected String algorithmName()
    {
        return "ASN.1";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params) throws InvalidParameterSpecException
    {
        if (params instanceof OAEPParameterSpec) {
            final OAEPParameterSpec tmpSpec = (OAEPParameterSpec) params;
            if (!(tmpSpec.getMGFParameters() instanceof MGF1ParameterSpec)) {
                throw new InvalidParameterSpecException(
                        "Unsupported MGF parameters: " + tmpSpec.getMGFParameters().getClass().getName());
            }

            if (!(tmpSpec.getPSource() instanceof PSource.PSpecified)) {
                throw new InvalidParameterSpecException(
                        "Unsupported PSource: " + tmpSpec.getPSource().getClass().getName());
            }

            this.spec = tmpSpec;
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
    {
        if (paramSpec == OAEPParameterSpec.class) {
            // Returns the stored spec object itself, which is null before initialization or after
            // clear.
            return spec;
        }

        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected byte[] encodeParams() throws IOException
    {
        // The MGF digest and the label value are pulled out separately because the encoder takes
        // each field as a plain value.
        final String mgfHash = ((MGF1ParameterSpec)spec.getMGFParameters()).getDigestAlgorithm();
        final PSource.PSpecified pSrc = (PSource.PSpecified)spec.getPSource();

        try {
            return DhParamBerEncoder.encodeOaep(
                    spec.getDigestAlgorithm(),
                    spec.getMGFAlgorithm(),
                    mgfHash,
                    pSrc.getAlgorithm(),
                    pSrc.getValue());
        } catch (InvalidAlgorithmParameterException ex) {
            // The core exception is wrapped and kept as the cause.
            throw new IOException(ex);
        }
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException
    {
        final DhParamBerEncoder.OaepFields res;
        try {
            // Decoding starts at offset 0 of the supplied buffer.
            res = DhParamBerEncoder.decodeOaep(paramData, 0);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new IOException(ex);
        }

        // Names are compared exactly, so the decoded algorithm names must match these strings
        // letter for letter.
        if (!res.mgfAlgorithm.equals("MGF1")) {
            throw new IOException("Unsupported MGF: " + res.mgfAlgorithm);
        }

        if (!res.pSourceAlgorithm.equals("SpecifiedParams")) {
            throw new IOException("Unsupported PSource: " + res.pSourceAlgorithm);
        }

        // A missing P source value becomes an empty array, since PSource.PSpecified rejects null;
        // the decoded MGF digest is wrapped in a new MGF1ParameterSpec.
        spec = new OAEPParameterSpec(res.digestAlgorithm,
                res.mgfAlgorithm,
                new MGF1ParameterSpec(res.mgfDigestAlgorithm),
                new PSource.PSpecified(res.pSourceValue != null ? res.pSourceValue : new byte[0]));
    }

    @Override
    protected void clear()
    {
        // Only drops the reference; nothing is wiped.
        spec = null;
    }
}
