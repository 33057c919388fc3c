package com.rsa.cryptoj.cmp;

import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;

import org.bouncycastle.asn1.ASN1OctetString;

/** Reads the extensions of a certificate or CRL entry by identifier. */
final class ExtensionUtil {

    private ExtensionUtil() {
    }

    /** The decoded extnValue of the extension, or null when the certificate has none. */
    static ASN1Node getExtension(final X509Certificate cert, final AlgorithmId id) {
        // The identifier's toString must give the dotted OID that getExtensionValue expects.
        final byte[] value = getValue(cert, id.toString());
        return value == null ? null : Asn1Builder.decode(AsnUniversalType.ANY, value);
    }

    /** The DER contents of the extension's extnValue, or null. */
    static byte[] getValue(final X509Extension ext, final String oid) {
        final byte[] value = ext.getExtensionValue(oid);
        // getExtensionValue returns the DER OCTET STRING around extnValue, so its contents are
        // unwrapped here.
        return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
    }
}
