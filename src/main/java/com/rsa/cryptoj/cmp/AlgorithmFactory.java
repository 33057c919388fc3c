package com.rsa.cryptoj.cmp;

import java.util.Locale;

/** Key-transport algorithm identifiers for CMS recipients. */
final class AlgorithmFactory {

    private AlgorithmFactory() {
    }

    /** The identifier of a key-transport transformation ("RSA", "RSA/ECB/OAEPWith...", "RSA-KEM-KWS/..."), or null. */
    static AlgorithmId getAlgorithmId(final String transformation) {
        // Upper-casing with Locale.ENGLISH keeps matching independent of the default locale.
        final String u = transformation.toUpperCase(Locale.ENGLISH);
        if (u.startsWith("RSA-KEM")) {
            return AlgorithmId.RSA_KEM;
        }
        if (u.startsWith("RSA/") && u.contains("/OAEP")) {
            return AlgorithmId.RSAES_OAEP;
        }
        // E.g. "RSA/ECB/PKCS1Padding" gives RSA, while "RSA/ECB/NoPadding" gives null.
        return u.equals("RSA") || u.startsWith("RSA/") && u.endsWith("/PKCS1PADDING") ? AlgorithmId.RSA : null;
    }

    /**
     * An AlgorithmIdentifier. Null params give the algorithm's defaults: an empty RSAES-OAEP-params for
     * OAEP, NULL for the other PKCS #1 algorithms except PSS, absent otherwise. The third argument is not read.
     */
    static ASN1Node createAlgorithmIdentifier(final AlgorithmId id, final ASN1Node params, final Object unused) {
        ASN1Node p = params;
        if (p == null && id.equals(AlgorithmId.RSAES_OAEP)) {
            p = Asn1Builder.build("RSAES-OAEP-params", new Object[] {null, null, null});
        } else if (p == null && id.toString().startsWith("1.2.840.113549.1.1.") && !id.equals(AlgorithmId.RSASSA_PSS)) {
            p = new DerNull();
        }
        return Asn1Builder.build("AlgorithmIdentifier", new Object[] {id.getOid(), p});
    }
}
