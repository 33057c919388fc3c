/*
 * Holds a single IV for AlgorithmParameters and moves it between an IvParameterSpec and a BER
 * OCTET STRING. Both engineInit and decodeParams store the IV through setIv, the hook
 * AesParameters overrides to enforce a minimum length. Initializing with ResetParameterSpec, or
 * asking for that class, wipes the IV instead.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher parameters that consist only of an IV, encoded as an ASN.1 OCTET STRING.
 */

public class IvParameters extends AbstractParameters
{

    private static final String algName = "IVParameters";

    /**
     * Package-visible so subclasses such as XtsParameters can read and replace it directly.
     */
    byte[] iv;

    @Override
    protected String algorithmName()
    {
        return algName;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c)
        throws InvalidParameterSpecException
    {
        // A request for the ResetParameterSpec class is treated as a reset command: the IV is
        // wiped and null is returned.
        if (c == ResetParameterSpec.class) {
            clear();
            return null;
        }
        if (IvParameterSpec.class == c) {
            return new IvParameterSpec(iv);
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec)
        throws InvalidParameterSpecException
    {
        if (algorithmParameterSpec instanceof ResetParameterSpec) {
            clear();
        } else if (algorithmParameterSpec instanceof IvParameterSpec) {
            this.setIv(((IvParameterSpec) algorithmParameterSpec).getIV());
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    public byte[] engineGetEncoded(String s) throws IOException
    {
        // The requested format is ignored; the superclass is always asked for its default
        // encoding.
        return super.engineGetEncoded(null);
    }

    @Override
    protected byte[] encodeParams()
    {
        return Asn1Builder.encode(new BerOctetString(iv));
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException
    {
        try {
            this.setIv(((BerOctetString) Asn1Builder.decode(AsnUniversalType.OCTET_STRING, paramData)).getValue());
        } catch (AsnParseException ex) {
            throw new IOException("Invalid BER encoding.");
        } catch (InvalidParameterSpecException ipse) {
            // A length rejected by setIv surfaces the same way as a malformed encoding.
            throw new IOException("Invalid BER encoding.");
        }
    }

    void setIv(byte[] _iv) throws InvalidParameterSpecException
    {
        // The base class keeps the array reference as given, with no length check.
        iv = _iv;
    }

    @Override
    protected void clear()
    {
        // Wipes the IV bytes in place; the field keeps pointing at the wiped array.
        SecureWipe.INSTANCE.wipe(iv);
    }

    public static final class AesParameters extends IvParameters
    {
        private static final String algName = "AESParameters";

        @Override
        protected String algorithmName()
        {
            return algName;
        }

        @Override
        void setIv(byte[] _iv) throws InvalidParameterSpecException
        {
            // AES needs at least 16 bytes: a 12-byte IV is rejected, while an IV of 16 or more
            // bytes is stored.
            if (_iv == null || _iv.length < 16) {
                throw new InvalidParameterSpecException("Invalid BER encoding.");
            } else {
                super.setIv(_iv);
            }
        }
    }
}
