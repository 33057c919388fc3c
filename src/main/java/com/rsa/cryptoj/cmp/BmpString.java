package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.DERBMPString;

/**
 * A BMPString value, as PKCS #12 friendly names are written.
 */
public class BmpString extends AsnStringValue {

    public BmpString(final AsnPrimitiveType type, final String value) {
        // Held as a DERBMPString, two bytes per character.
        super(new DERBMPString(value));
    }
}
