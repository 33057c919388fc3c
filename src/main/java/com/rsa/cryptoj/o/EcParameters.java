/*
 * Holds EC domain parameters for AlgorithmParameters as a curve plus, when it matches a known
 * named curve, that curve's OID. Init fills both from a curve name or from an explicit
 * ECParameterSpec. Get returns either an explicit spec or the OID as a name. Encoding writes the
 * OID when present and the full curve otherwise, and decoding reads either form but rejects
 * implicitlyCA. Reset clears both fields.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.AbstractParameters;
import com.rsa.cryptoj.cmp.CurveNameMapper;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.ResetParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

/** AlgorithmParameters "EC": DER as RFC 5480 ECParameters, the named curve OID when known, else the explicit curve. */
public final class EcParameters extends AbstractParameters {
    /**
     * Null for an explicit curve that matches no known name, and whether it is set decides the DER
     * form.
     */
    private ASN1ObjectIdentifier oid;
    /**
     * Set whenever oid is set, and null only before init or after clear.
     */
    private X9ECParameters curve;

    public EcParameters(FipsContext fipsContext, List<DeviceType> deviceTypes) {
    }

    @Override
    protected String algorithmName() {
        return "EC";
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof ResetParameterSpec) {
            clear();
        } else if (spec instanceof ECGenParameterSpec) {
            String name = ((ECGenParameterSpec) spec).getName();
            // The name is first looked up exactly as given.
            ASN1ObjectIdentifier id = ECUtil.getNamedCurveOid(name);
            // CurveNameMapper is tried only when that lookup fails; otherwise m stays null and the
            // first OID is kept.
            String m = id == null ? CurveNameMapper.mapCurveName(name) : null;
            // A hyphen is inserted after the mapped name's first character before the second
            // lookup, so a mapped value of "P256" would be looked up as "P-256".
            id = m == null ? id : ECUtil.getNamedCurveOid(m.charAt(0) + "-" + m.substring(1));
            // Both the OID and its curve must resolve, so a name whose OID has no curve data is
            // also rejected.
            if (id == null || ECUtil.getNamedCurveByOid(id) == null) {
                throw new InvalidParameterSpecException("Unknown curve: " + name);
            }
            oid = id;
            curve = ECUtil.getNamedCurveByOid(id);
        } else if (spec instanceof ECParameterSpec) {
            org.bouncycastle.jce.spec.ECParameterSpec bc = EC5Util.convertSpec((ECParameterSpec) spec);
            // Searches for a named curve equal to the explicit one, and a null result leaves the
            // spec to be encoded explicitly.
            oid = ECUtil.getNamedCurveOid(bc);
            // The generator point is stored uncompressed (false).
            curve = new X9ECParameters(bc.getCurve(), new X9ECPoint(bc.getG(), false), bc.getN(), bc.getH(),
                    bc.getSeed());
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class c) throws InvalidParameterSpecException {
        // An explicit ECParameterSpec, or a supertype, is offered whenever a curve is held, even
        // for a named curve.
        if (curve != null && c.isAssignableFrom(ECParameterSpec.class)) {
            return EC5Util.convertToSpec(curve);
        }
        if (oid != null && c == ECGenParameterSpec.class) {
            // The returned name is the dotted OID string, not a curve name.
            return new ECGenParameterSpec(oid.getId());
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    protected byte[] encodeParams() throws IOException {
        // A spec from ECGenParameterSpec, or an explicit one matched to a name, encodes as the OID
        // alone.
        return (oid != null ? new X962Parameters(oid) : new X962Parameters(curve)).getEncoded("DER");
    }

    @Override
    protected void decodeParams(byte[] paramData) throws IOException {
        try {
            X962Parameters p = X962Parameters.getInstance(paramData);
            if (p.isImplicitlyCA()) {
                // IOException is not a RuntimeException, so it escapes the catch below with its
                // own message.
                throw new IOException("Implicit curve parameters are not supported.");
            }
            ASN1ObjectIdentifier id = p.isNamedCurve() ? (ASN1ObjectIdentifier) p.getParameters() : null;
            // A named OID is resolved to its curve, and otherwise the explicit curve is parsed.
            X9ECParameters x9 = id != null ? ECUtil.getNamedCurveByOid(id)
                    : X9ECParameters.getInstance(p.getParameters());
            if (x9 == null) {
                // Only the named path can yield null here, and the message carries the unknown
                // OID.
                throw new IOException("Unknown curve: " + id);
            }
            // Fields are assigned only after parsing succeeds, so a failed decode leaves the
            // previous state in place.
            oid = id;
            curve = x9;
        } catch (RuntimeException e) {
            // ASN.1 and cast failures become a generic IOException.
            throw new IOException("Invalid EC parameters encoding.");
        }
    }

    @Override
    protected void clear() {
        oid = null;
        curve = null;
    }
}
