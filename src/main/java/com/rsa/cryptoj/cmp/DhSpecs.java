package com.rsa.cryptoj.cmp;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import javax.crypto.spec.DHParameterSpec;

/** JCE parameter specs of the module's DH, DSA and EC domain parameters. */
public final class DhSpecs {
    private DhSpecs() {
    }

    /** p and g, with the private value length when the parameters have one. */
    public static DHParameterSpec toDhParameterSpec(PQGParams params) {
        // A length of zero or less means none. The two-argument spec then reports 0, as JCE does
        // for an unset length.
        int l = params instanceof DHParams ? ((DHParams) params).getMaxExponentLen() : 0;
        return l > 0 ? new DHParameterSpec(big(params.getP()), big(params.getG()), l)
                : new DHParameterSpec(big(params.getP()), big(params.getG()));
    }

    /** X9.42 parameters: p, g and q, with j, seed and counter when known. */
    public static X942DHParameterSpec toDhParameterSpecWithQ(PQGParams params) {
        DHParams dh = params instanceof DHParams ? (DHParams) params : null;
        // Seed and counter come as a pair: without a seed both are null, even when a counter is
        // stored.
        boolean seeded = dh != null && dh.getSeed() != null;
        // For parameters that are not DHParams, j is null. The big() helper turns absent
        // components into null as well.
        return new X942DHParameterSpec(big(params.getP()), big(params.getG()), big(params.getQ()),
                dh == null ? null : big(dh.getJ()), seeded ? dh.getSeed() : null,
                seeded ? BigInteger.valueOf(dh.getCounter()) : null);
    }

    /** The X9.42 spec when q is known, the PKCS #3 spec otherwise. */
    public static AlgorithmParameterSpec fromParams(DHParams params) {
        // The presence of q alone selects the X9.42 form.
        return params.getQ() != null ? toDhParameterSpecWithQ(params) : toDhParameterSpec(params);
    }

    /** p, q and g, with the seed and counter of their generation when known. */
    public static DSAParameterSpec toDsaParams(PQGParams params) {
        // The cast below is sound because a seed is only ever taken from DSAParams.
        byte[] seed = params instanceof DSAParams ? ((DSAParams) params).getSeed() : null;
        return seed == null ? new DSAParameterSpec(big(params.getP()), big(params.getQ()), big(params.getG()))
                : new DSADomainParameterGenerationSpec(big(params.getP()), big(params.getQ()), big(params.getG()), seed,
                        ((DSAParams) params).getCounter());
    }

    /** The spec of a named curve, or of an explicit curve with its values. */
    public static ECParameterSpec toEcParameterSpec(ECParams params) {
        // A name with no mapped OID is treated as an explicit curve and built from its stored
        // values.
        ASN1ObjectIdentifier oid = CurveNameMapper.oidOf(params.getCurveName());
        if (oid == null) {
            int[] ks = params.getMidTerms();
            // Middle terms mark a binary field built from the field size and those terms. Without
            // them the field is prime, over p.
            ECField field = ks == null ? new ECFieldFp(big(params.getPrime())) : new ECFieldF2m(params.getFieldSize(), ks);
            com.rsa.crypto.ECPoint g = params.getBase();
            // Base point coordinates are read as unsigned big-endian octets.
            return new ECParameterSpec(new EllipticCurve(field, big(params.getA()), big(params.getB()),
                    params.getCurveSeed()), new ECPoint(new BigInteger(1, g.getX()), new BigInteger(1, g.getY())),
                    big(params.getOrder()), params.getCofactor());
        }
        // Only NIST named curves are resolved here.
        X9ECParameters x9 = NISTNamedCurves.getByOID(oid);
        return new ECNamedCurveSpec(NISTNamedCurves.getName(oid), x9.getCurve(), x9.getG(), x9.getN(), x9.getH(),
                x9.getSeed());
    }

    private static BigInteger big(BigNum n) {
        // Read as unsigned, so a lone 0xFF octet gives 255, not -1. A null input gives null.
        return n == null ? null : new BigInteger(1, n.toOctetString());
    }
}
