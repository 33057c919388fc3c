/*
 * Holds a password-based-encryption salt and iteration count, moving them between a
 * PBEParameterSpec and the "pkcs-12PbeParams" ASN.1 structure. A ResetParameterSpec, passed either
 * to engineInit or as the class to engineGetParameterSpec, wipes the salt and zeroes the count.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public final class PbeParameters extends AbstractParameters
{

    private static final String pkcs12Name = "pkcs-12PbeParams";

    private static final String algName = "PBEParameters";

    private byte[] salt;
    private int iterationCount;

    @Override
    protected String algorithmName()
    {
        return algName;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c)
            throws InvalidParameterSpecException
    {
        if (c == ResetParameterSpec.class) {
            clear();
            return null;
        }
        if (PBEParameterSpec.class == c) {
            return new PBEParameterSpec(salt, iterationCount);
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec)
            throws InvalidParameterSpecException
    {
        if (algorithmParameterSpec instanceof ResetParameterSpec) {
            clear();
            return;
        }

        if (!(algorithmParameterSpec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }

        final PBEParameterSpec specData = (PBEParameterSpec) algorithmParameterSpec;

        this.salt = specData.getSalt();
        this.iterationCount = specData.getIterationCount();
    }

    @Override
    protected byte[] encodeParams()
    {
        final List<Object> paramSeq = new ArrayList<Object>();

        // The salt is added before the iteration count; decodeParams reads them back by the field
        // names "salt" and "iterations".
        paramSeq.add(salt);
        paramSeq.add(iterationCount);

        return Asn1Builder.encode(Asn1Builder.build(pkcs12Name, paramSeq));
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException
    {
        // Input under 2 bytes cannot hold even a BER tag and length, so it is rejected before
        // parsing.
        if (paramData == null || paramData.length < 2) {
            throw new IOException("Invalid BER encoding.");
        }

        try {
            final AsnSequence paramSeq = (AsnSequence) Asn1Builder.decode(pkcs12Name, paramData);

            salt = ((BerOctetString) paramSeq.get("salt")).getValue();
            iterationCount = ((AsnInteger) paramSeq.get("iterations")).intValue();

        } catch (AsnParseException ex) {
            // Parser errors lose their detail and become a generic IOException.
            throw new IOException("Invalid BER encoding.");
        }
    }

    @Override
    protected void clear()
    {
        // The salt reference is kept after wiping, so a later engineGetParameterSpec builds a spec
        // from the wiped salt and a count of 0.
        SecureWipe.INSTANCE.wipe(salt);
        iterationCount = 0;
    }
}
