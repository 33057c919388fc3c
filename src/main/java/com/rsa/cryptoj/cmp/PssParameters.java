/*
 * Stores an RSASSA-PSS parameter spec in either the provider's PSSParameterSpec form or the JDK
 * java.security.spec form, and hands it back in whichever of the two forms is asked for. No ASN.1
 * form is produced or read here: encodeParams and decodeParams throw IOException for every input.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.PSSParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Implementation of {@link AlgorithmParameters} for the RSASSA-PSS signature scheme.
 */
public class PssParameters extends AbstractParameters
{
    private static final String unsupportedMsg = "Not supported.";
    private static final String algName = "PSSParameters";

    private AlgorithmParameterSpec spec;

    @Override
    protected String algorithmName()
    {
        return algName;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
    {
        // Converts between the two spec classes: the provider form yields its JCE equivalent,
        // while the JDK form is rebuilt as a provider spec from only its salt length and trailer
        // field.
        if (spec instanceof PSSParameterSpec) {
            final PSSParameterSpec s = (PSSParameterSpec) spec;
            if (paramSpec == PSSParameterSpec.class) {
                return s;
            } else if (paramSpec == java.security.spec.PSSParameterSpec.class) {
                return s.getJCEParameters();
            }
        } else if (spec instanceof java.security.spec.PSSParameterSpec) {
            final java.security.spec.PSSParameterSpec s =
                    (java.security.spec.PSSParameterSpec) spec;
            if (paramSpec == java.security.spec.PSSParameterSpec.class) {
                return s;
            } else if (paramSpec == PSSParameterSpec.class) {
                return new PSSParameterSpec(
                        s.getSaltLength(),
                        s.getTrailerField());
            }
        }

        // Reached when no spec is stored or the requested class is neither PSS type.
        throw new InvalidParameterSpecException("Could not build an AlgorithmParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params) throws InvalidParameterSpecException
    {
        if (params instanceof ResetParameterSpec) {
            clear();
        } else if ((params instanceof PSSParameterSpec)
                || (params instanceof java.security.spec.PSSParameterSpec)) {
            // Clearing before replacement wipes the sensitive data of a previously stored provider
            // spec.
            clear();
            spec = params;
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        // The no-argument form delegates to the superclass's format-taking variant with null.
        return engineGetEncoded(null);
    }

    @Override
    protected byte[] encodeParams() throws IOException
    {
        throw new IOException(unsupportedMsg);
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException
    {
        throw new IOException(unsupportedMsg);
    }

    @Override
    protected void clear()
    {
        // Only the provider spec has data to wipe; a JDK spec is left untouched, and the reference
        // is kept.
        if (spec instanceof PSSParameterSpec) {
            ((PSSParameterSpec) spec).clearSensitiveData();
        }
    }
}
