/*
 * Holds RC2 CBC parameters, an effective key size in bits and an optional IV, and converts them
 * between an RC2ParameterSpec and ASN.1. Encoding writes either an "RC2CBCParameter" sequence with
 * a version code from Rc2VersionCodes or, for 32 bits, the bare IV. Decoding tries the sequence
 * first and falls back to the bare IV. A ResetParameterSpec wipes the IV and zeroes the key size.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC2ParameterSpec;

public final class Rc2Parameters extends AbstractParameters
{

    private static final String cbcName = "RC2CBCParameter";

    private static final String algName = "RC2Parameters";

    private int effectiveKeyBits;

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
        if (RC2ParameterSpec.class == c) {
            RC2ParameterSpec res;

            // Without an IV the spec carries only the effective key size.
            if (iv != null) {
                res = new RC2ParameterSpec(effectiveKeyBits, iv);
            } else {
                res = new RC2ParameterSpec(effectiveKeyBits);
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

        if (paramSpec instanceof RC2ParameterSpec) {

            final RC2ParameterSpec rc2 = (RC2ParameterSpec) paramSpec;

            // RC2ParameterSpec returns a null IV when none was given, so iv may be null after
            // this.
            this.effectiveKeyBits = rc2.getEffectiveKeyBits();
            this.iv = rc2.getIV();
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected byte[] encodeParams()
    {
        // An effective key size of 32 bits is encoded as the IV alone.
        if (effectiveKeyBits == 32) {
            return Asn1Builder.encode(new BerOctetString(this.iv));
        }

        final List<Object> params = new ArrayList<Object>();

        // The key size is stored as a version code rather than as the bit count;
        // Rc2VersionCodes.toEffectiveKeyBits reverses the mapping on decode.
        params.add(Asn1Builder.build(AsnUniversalType.INTEGER,
                                        Rc2VersionCodes.toVersion(effectiveKeyBits)));

        params.add(Asn1Builder.build(AsnUniversalType.OCTET_STRING, iv));

        return Asn1Builder.encode(Asn1Builder.build(cbcName, params));
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException
    {
        // Input under 2 bytes is rejected before either parse attempt.
        if (paramData == null || paramData.length < 2) {
            throw new IOException("Invalid BER encoding.");
        }

        try {
            final AsnSequence rc2Params = (AsnSequence) Asn1Builder.decode(cbcName,
                                                                              paramData);

            final int code = ((AsnInteger) rc2Params
                                             .get(
                                                      "rc2ParameterVersion"
                                             )
            )
                                 .intValue();
            effectiveKeyBits = Rc2VersionCodes.toEffectiveKeyBits(code);

            iv = ((BerOctetString) rc2Params.get("iv")).getValue();
        } catch (AsnParseException ex) {
            // Fall back to the IV-only encoding used for a 32-bit effective key size.
            try {
                final BerOctetString asnIv = (BerOctetString) Asn1Builder.decode(AsnUniversalType.OCTET_STRING, paramData);

                // Round trip: a spec with 32 effective bits encodes as a bare OCTET STRING, fails
                // the sequence parse above, and comes back here with 32 bits and the same IV.
                effectiveKeyBits = 32;
                iv = asnIv.getValue();
            } catch (AsnParseException ex2) {
                // The data is rejected only when both the sequence parse and the bare OCTET STRING
                // parse fail.
                throw new IOException("Invalid BER encoding.");
            }
        }
    }

    @Override
    protected void clear()
    {
        // The IV reference is kept after wiping; only the key size is reset to 0.
        SecureWipe.INSTANCE.wipe(iv);
        effectiveKeyBits = 0;
    }
}
