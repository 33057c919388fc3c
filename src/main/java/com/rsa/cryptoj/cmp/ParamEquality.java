package com.rsa.cryptoj.cmp;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;

import java.util.Arrays;

/** Value comparison of domain parameters, whatever class the module gave them. */
public final class ParamEquality {
    private ParamEquality() {
    }

    /** Equal when both are null, or have the same curve. */
    public static boolean equalECParams(ECParams a, ECParams b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.getCurveName() != null && b.getCurveName() != null) {
            return a.getCurveName().equals(b.getCurveName());
        }
        return a.equals(b);
    }

    /** Equal when both are null, or have the same p, q and g. */
    public static boolean equalPQG(PQGParams a, PQGParams b) {
        if (a == null || b == null) {
            return a == b;
        }
        return same(a.getP(), b.getP()) && same(a.getQ(), b.getQ()) && same(a.getG(), b.getG());
    }

    private static boolean same(BigNum a, BigNum b) {
        return a == null || b == null ? a == b : Arrays.equals(a.toOctetString(), b.toOctetString());
    }
}
