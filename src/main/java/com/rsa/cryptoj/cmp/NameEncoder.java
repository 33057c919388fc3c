package com.rsa.cryptoj.cmp;

import javax.security.auth.x500.X500Principal;

/**
 * Encodes an X.500 name as a Name node (a CHOICE, so its context tags are explicit).
 */
final class NameEncoder {

    private NameEncoder() {
    }

    static ASN1Node encode(X500Principal name) {
        // The principal's DER encoding is parsed back into a Name node instead of being built
        // field by field.
        return Asn1Builder.decode("Name", name.getEncoded());
    }
}
