package com.rsa.cryptoj.cmp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;

/**
 * Maps the names of the NIST curves (P-256, secp256r1, prime256v1, K-163, sect163k1, B-233, their
 * OIDs...) to the module's curve names "P256", "K163", "B233"...
 */
public final class CurveNameMapper {
    private CurveNameMapper() {
    }

    /** The module's name of the curve, or null for a curve the module does not know. */
    public static String mapCurveName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        // Short forms are normalised, e.g. "p256" and "K163" become "P-256" and "K-163"; names
        // like "secp256r1" pass unchanged.
        if (n.matches("[PKBpkb]-?\\d{3}")) {
            n = Character.toUpperCase(n.charAt(0)) + "-" + n.replaceAll("\\D", "");
        }
        // Dotted OIDs are parsed directly, with null for an invalid one. Other names are looked up
        // in the Bouncy Castle curve tables.
        ASN1ObjectIdentifier oid = n.matches("\\d+(\\.\\d+)+") ? ASN1ObjectIdentifier.tryFromID(n)
                : ECNamedCurveTable.getOID(n);
        // Only curves with a NIST name survive, so secp256k1 gives null.
        String nist = oid == null ? null : NISTNamedCurves.getName(oid);
        return nist == null ? null : nist.replace("-", "");
    }

    /** The OID of a curve given by its module name, or null. */
    static ASN1ObjectIdentifier oidOf(String moduleName) {
        String n = mapCurveName(moduleName);
        // The module name is turned back into the NIST form, e.g. "P256" into "P-256", before
        // looking up the OID.
        return n == null ? null : NISTNamedCurves.getOID(n.charAt(0) + "-" + n.substring(1));
    }
}
