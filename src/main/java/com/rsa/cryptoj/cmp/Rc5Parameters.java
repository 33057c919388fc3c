/*
 * Holds RC5 parameters (version, round count, word size and an optional IV) and converts them
 * between an RC5ParameterSpec and the RC5-CBC-Parameters ASN.1 structure. engineInit fills all
 * four fields, while decodeParams fills the IV only when the encoding has one.
 * engineGetParameterSpec rebuilds a spec from the stored values. A ResetParameterSpec zeroes the
 * numbers and wipes the IV.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * Cipher parameters for RC5, encoded as:
 * <pre>
 *  RC5-CBC-Parameters ::= SEQUENCE {
 *    version INTEGER,
 *    rounds INTEGER,
 *    blockSizeInBits INTEGER,
 *    iv OCTET STRING OPTIONAL
 *  }
 * </pre>
 */
public class Rc5Parameters extends AbstractParameters
{

    private static final String cbcName = "RC5-CBC-Parameters";

    private static final String algName = "RC5Parameters";

    /**
     * RC5 version number, written first in the encoding.
     */
    private int version;
    /**
     * number of encryption rounds
     */
    private int rounds;
    /**
     * word size, encoded as blockSizeInBits
     */
    private int wordSize;

    /**
     * Null when the spec had no IV; the encoder then omits the optional element.
     */
    private byte[] iv;

    @Override
    protected String algorithmName()
    {
        return algName;
    }

    @Override
    public AlgorithmParameterSpec engineGetParameterSpec(Class c)
        throws InvalidParameterSpecException
    {
        if (c == ResetParameterSpec.class) {
            clear();
            return null;
        }
        if (RC5ParameterSpec.class == c) {
            RC5ParameterSpec res;

            // Chooses the spec constructor by whether an IV is stored, so a missing IV is reported
            // as none rather than as an empty array.
            if (iv != null) {
                res = new RC5ParameterSpec(version, rounds, wordSize, iv);
            } else {
                res = new RC5ParameterSpec(version, rounds, wordSize);
            }

            return res;
        }

        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    public void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec instanceof ResetParameterSpec) {
            clear();
            return;
        }

        if (paramSpec instanceof RC5ParameterSpec) {
            final RC5ParameterSpec rc5 = (RC5ParameterSpec) paramSpec;

            this.version = rc5.getVersion();
            this.rounds = rc5.getRounds();
            this.wordSize = rc5.getWordSize();
            // getIV returns null for a spec built without an IV, which leaves the encoding without
            // an IV.
            this.iv = rc5.getIV();
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * Writes the Cipher parameters data as an ASN.1-encoded structure.
     *
     * @return the ASN.1-encoded structure
     */
    @Override
    protected byte[] encodeParams()
    {
        final List<Object> params = new ArrayList<Object>();

        // Elements are added in the schema's order; for example, version 16, 12 rounds, word size
        // 32 and an 8-byte IV give a four-element sequence, and without the IV a three-element
        // one.
        params.add(Asn1Builder.build(AsnUniversalType.INTEGER, version));

        params.add(Asn1Builder.build(AsnUniversalType.INTEGER, rounds));

        params.add(Asn1Builder.build(AsnUniversalType.INTEGER, wordSize));

        if (iv != null) {
            params.add(Asn1Builder.build(AsnUniversalType.OCTET_STRING, iv));
        }

        return Asn1Builder.encode(Asn1Builder.build(cbcName, params));
    }

    /**
     * Reads the supplied RC5-CBC-Parameters data into this object.
     *
     * @param paramData the ASN.1-encoded data
     * @throws java.io.IOException if the ASN.1 data cannot be parsed
     */
    @Override
    protected void decodeParams(byte[] paramData) throws IOException
    {
        // Anything under 2 bytes cannot be a BER element and is rejected before parsing.
        if (paramData == null || paramData.length < 2) {
            throw new IOException("Invalid BER encoding.");
        }

        try {
            final AsnSequence rc5Params = (AsnSequence) Asn1Builder.decode(cbcName, paramData);

            version = ((AsnInteger) rc5Params.get("version")).intValue();
            rounds = ((AsnInteger) rc5Params.get("rounds")).intValue();
            wordSize = ((AsnInteger) rc5Params.get("blockSizeInBits")).intValue();

            final BerOctetString asnIv = (BerOctetString) rc5Params.get("iv");
            // The optional IV is absent from the decoded sequence when the encoding omits it, and
            // only a present value is stored.
            if (asnIv != null) {
                this.iv = asnIv.getValue();
            }

        } catch (AsnParseException ex) {
            throw new IOException("Invalid BER encoding.");
        }
    }

    @Override
    protected void clear()
    {
        version = 0;
        rounds = 0;
        wordSize = 0;
        // The IV reference is kept; its contents are wiped.
        SecureWipe.INSTANCE.wipe(iv);
    }
}
