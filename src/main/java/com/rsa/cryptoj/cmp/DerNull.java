/*
 * Supplies the shared DER NULL primitive as this node's ASN.1 value.
 */
package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

/**
 * The NULL value.
 */
public class DerNull extends ASN1Node {

    @Override
    ASN1Primitive value() {
        return DERNull.INSTANCE;
    }
}
