package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * A character string value (UTF8String, PrintableString, IA5String, BMPString, ...).
 */
public class AsnStringValue extends ASN1Node {

    private final ASN1Primitive str;

    AsnStringValue(final ASN1Primitive str) {
        this.str = str;
    }

    /**
     * The string held by another node: a string value, or an implicitly tagged IA5String such as the URI,
     * DNS name and e-mail forms of a GeneralName.
     */
    public AsnStringValue(final ASN1Node node) {
        final ASN1Primitive v = node.value();
        // Untagged string types are kept unchanged.
        if (v instanceof ASN1String) {
            this.str = v;
        } else if (v instanceof ASN1TaggedObject) {
            // false reads the tagged content as an implicit IA5String, the form GeneralName uses
            // for these choices.
            this.str = ASN1IA5String.getInstance((ASN1TaggedObject) v, false).toASN1Primitive();
        } else {
            throw new AsnParseException("Not a string value: " + v);
        }
    }

    static AsnStringValue of(final int universalTag, final String s) {
        // 30 gives a BMPString and 22 an IA5String; any other tag is encoded as UTF8String.
        return universalTag == 30 ? new BmpString(null, s)
                : new AsnStringValue(universalTag == 22 ? new DERIA5String(s) : new DERUTF8String(s));
    }

    @Override
    ASN1Primitive value() {
        return str;
    }

    public String getString() {
        return ((ASN1String) str).getString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
