package com.rsa.jsafe.provider;

import com.rsa.crypto.ECParams;

import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Names the standard curve that EC domain parameters describe.
 */
public final class ECCurveUtil {

    private ECCurveUtil() {
    }

    /**
     * The NIST name ("P-256", "B-283", ...) of the curve whose field size, order and cofactor the
     * parameters have, or null when none has them.
     */
    public static String curveNameOf(ECParams params) {
        // A name the parameters already carry is returned as is, without checking it against the
        // numbers.
        if (params.getCurveName() != null) {
            return params.getCurveName();
        }
        // Read unsigned, so a leading high bit in the octets cannot make the order negative.
        BigInteger order = new BigInteger(1, params.getOrder().toOctetString());
        for (Enumeration<?> names = NISTNamedCurves.getNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            X9ECParameters curve = NISTNamedCurves.getByName(name);
            // Only order, cofactor and field size are compared, not the curve coefficients, so the
            // first NIST name that agrees is returned.
            if (curve.getN().equals(order) && curve.getH().intValue() == params.getCofactor()
                    && curve.getCurve().getFieldSize() == params.getFieldSize()) {
                return name;
            }
        }
        return null;
    }
}
