/*
 * Converts between domain parameters and their DER AlgorithmIdentifier form, and between OAEP
 * settings and RSAES-OAEP-params. The encode methods build an AlgorithmIdentifier, via algorithmId
 * for parameter objects or directly from byte-array data, and emit its DER; readAlgorithm and
 * decodeParameters parse one at an offset, with nameOf choosing the branch and toParams turning
 * the parameters into module objects through a KeyBuilder. Parse errors from the ASN.1 library are
 * rethrown as InvalidAlgorithmParameterException. The OAEP pair uses the DIGESTS table to move
 * between JCA digest names and OIDs.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.DHParameter;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.spec.ECParameterSpec;

import java.math.BigInteger;

/**
 * DER AlgorithmIdentifiers of domain parameters: PKCS #3 DH, X9.42 DH, DSA and EC curves (named or explicit);
 * also the RSAES-OAEP parameters.
 */
public final class DhParamBerEncoder {
    /**
     * Each row is the compact name digestId matches after normalising, the dotted OID, and the JCA
     * name digestName returns.
     */
    private static final String[][] DIGESTS = {
        {"SHA1", "1.3.14.3.2.26", "SHA-1"}, {"SHA224", "2.16.840.1.101.3.4.2.4", "SHA-224"},
        {"SHA256", "2.16.840.1.101.3.4.2.1", "SHA-256"}, {"SHA384", "2.16.840.1.101.3.4.2.2", "SHA-384"},
        {"SHA512", "2.16.840.1.101.3.4.2.3", "SHA-512"},
        {"SHA512224", "2.16.840.1.101.3.4.2.5", "SHA-512/224"},
        {"SHA512256", "2.16.840.1.101.3.4.2.6", "SHA-512/256"}, {"MD5", "1.2.840.113549.2.5", "MD5"}};

    private DhParamBerEncoder() {
    }

    /** The fields of RSAES-OAEP-params, with JCA digest names. */
    public static final class OaepFields {
        public final String digestAlgorithm;
        public final String mgfAlgorithm;
        public final String mgfDigestAlgorithm;
        public final String pSourceAlgorithm;
        public final byte[] pSourceValue;

        OaepFields(String digest, String mgf, String mgfDigest, String pSource, byte[] pValue) {
            digestAlgorithm = digest;
            mgfAlgorithm = mgf;
            mgfDigestAlgorithm = mgfDigest;
            pSourceAlgorithm = pSource;
            pSourceValue = pValue;
        }
    }

    /** Encodes parameter data: {p, g, l} for "DH", {p, g, q[, j[, seed, counter]]} for X9.42. */
    public static byte[] encode(String algorithm, byte[][] data) throws InvalidAlgorithmParameterException {
        // Both forms read indices 0 to 2, so a null array or one with fewer than three entries is
        // rejected before any entry is touched.
        if (data == null || data.length < 3) {
            throw new InvalidAlgorithmParameterException("Parameter data missing");
        }
        AlgorithmIdentifier id;
        if ("DH".equals(algorithm)) {
            id = new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                    new DHParameter(big(data[0]), big(data[1]), ByteUtils.toInt(data[2])));
        } else {
            // A seed at index 4 brings ValidationParams, with counter 0 when index 5 is absent;
            // e.g. {p, g, q, j, seed} gives counter 0, and four entries give no validation
            // parameters.
            ValidationParams vp = data.length > 4
                    ? new ValidationParams(data[4], data.length > 5 ? ByteUtils.toInt(data[5]) : 0) : null;
            // An empty j stands for none (see DhParamCodec).
            id = new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber, new DomainParameters(big(data[0]),
                    big(data[1]), big(data[2]), data.length > 3 && data[3].length > 0 ? big(data[3]) : null, vp));
        }
        return BerHelper.der(id.toASN1Primitive());
    }

    /**
     * A curve CurveNameMapper knows is written by OID; any other is written with explicit curve
     * values (see algorithmId).
     */
    public static byte[] encode(ECParams params) {
        return BerHelper.der(algorithmId("EC", params).toASN1Primitive());
    }

    /** DH parameters: PKCS #3 when there is no q, X9.42 otherwise. */
    public static byte[] encode(PQGParams params) {
        // The "DH" name only steers algorithmId past its RSA and DSA branches; whether q is
        // present chooses the form.
        return BerHelper.der(algorithmId("DH", params).toASN1Primitive());
    }

    /** "RSA", "DSA", "DH", "X942DH" or "EC" from the AlgorithmIdentifier at off. */
    public static String readAlgorithm(byte[] ber, int off) {
        // Unknown OIDs throw NoSuchAlgorithmException from nameOf unchanged; only
        // IllegalArgumentException from parsing is rethrown as InvalidAlgorithmParameterException.
        try {
            return nameOf(AlgorithmIdentifier.getInstance(BerHelper.read(ber, off)).getAlgorithm());
        } catch (IllegalArgumentException e) {
            throw new InvalidAlgorithmParameterException("Invalid parameters BER: " + e.getMessage());
        }
    }

    public static DomainParams decodeParameters(byte[] ber, int off, CryptoModule module) {
        try {
            // NullPointerException is caught too, so parameter fields missing from the encoding
            // are reported the same way as malformed ones.
            return toParams(AlgorithmIdentifier.getInstance(BerHelper.read(ber, off)), module.getKeyBuilder());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new InvalidAlgorithmParameterException("Invalid parameters BER: " + e.getMessage());
        }
    }

    /**
     * Only these five OIDs are known; every other one throws, which also stops toParams before it
     * reads any parameters.
     */
    static String nameOf(ASN1ObjectIdentifier oid) {
        if (PKCSObjectIdentifiers.rsaEncryption.equals(oid)) {
            return "RSA";
        } else if (X9ObjectIdentifiers.id_dsa.equals(oid)) {
            return "DSA";
        } else if (PKCSObjectIdentifiers.dhKeyAgreement.equals(oid)) {
            return "DH";
        } else if (X9ObjectIdentifiers.dhpublicnumber.equals(oid)) {
            return "X942DH";
        } else if (X9ObjectIdentifiers.id_ecPublicKey.equals(oid)) {
            return "EC";
        }
        throw new NoSuchAlgorithmException("Unknown algorithm OID " + oid);
    }

    /** The AlgorithmIdentifier of a key or parameters of the given algorithm. */
    static AlgorithmIdentifier algorithmId(String algorithm, DomainParams params) {
        // RSA gets NULL parameters whatever params holds, so params may be null on this path.
        if ("RSA".equals(algorithm)) {
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        }
        // EC is tested before the PQGParams cast; a mapped curve name gives the named form,
        // otherwise the curve is rebuilt as explicit X9ECParameters with an uncompressed base
        // point.
        if (params instanceof ECParams) {
            ASN1ObjectIdentifier curve = CurveNameMapper.oidOf(((ECParams) params).getCurveName());
            if (curve == null) {
                ECParameterSpec s = EC5Util.convertSpec(DhSpecs.toEcParameterSpec((ECParams) params));
                return new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new X9ECParameters(s.getCurve(),
                        new X9ECPoint(s.getG(), false), s.getN(), s.getH(), s.getSeed()));
            }
            return new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve);
        }
        // Any other non-EC params must be a PQGParams, or the cast throws ClassCastException.
        PQGParams pqg = (PQGParams) params;
        if ("DSA".equals(algorithm)) {
            return new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
                    new DSAParameter(big(pqg.getP()), big(pqg.getQ()), big(pqg.getG())));
        }
        // Plain PQGParams, such as DSA ones, have no exponent length, j or seed, so they yield l =
        // 0 and no j or validation parameters.
        DHParams dh = params instanceof DHParams ? (DHParams) params : null;
        if (pqg.getQ() == null) {
            return new AlgorithmIdentifier(PKCSObjectIdentifiers.dhKeyAgreement,
                    new DHParameter(big(pqg.getP()), big(pqg.getG()), dh == null ? 0 : dh.getMaxExponentLen()));
        }
        // Validation parameters are written only when the DH params carry a seed; the counter
        // comes with it.
        ValidationParams vp = dh == null || dh.getSeed() == null ? null
                : new ValidationParams(dh.getSeed(), dh.getCounter());
        return new AlgorithmIdentifier(X9ObjectIdentifiers.dhpublicnumber, new DomainParameters(big(pqg.getP()),
                big(pqg.getG()), big(pqg.getQ()), dh == null ? null : big(dh.getJ()), vp));
    }

    /** The domain parameters an AlgorithmIdentifier carries; null for RSA. */
    static DomainParams toParams(AlgorithmIdentifier id, KeyBuilder kb) {
        String name = nameOf(id.getAlgorithm());
        ASN1Encodable p = id.getParameters();
        if (name.equals("RSA")) {
            return null;
        } else if (name.equals("DSA")) {
            DSAParameter d = DSAParameter.getInstance(p);
            return kb.newDSAParams(bytes(d.getP()), bytes(d.getQ()), bytes(d.getG()), null, 0, null);
        } else if (name.equals("DH")) {
            DHParameter d = DHParameter.getInstance(p);
            // An absent l becomes 0.
            return kb.newDHParams(bytes(d.getP()), bytes(d.getG()), null, d.getL() == null ? 0 : d.getL().intValue());
        } else if (name.equals("X942DH")) {
            DomainParameters d = DomainParameters.getInstance(p);
            ValidationParams vp = d.getValidationParams();
            // bytes keeps an absent j null; without validation parameters the seed is null and the
            // counter 0.
            return kb.newDHParams(bytes(d.getP()), bytes(d.getG()), bytes(d.getQ()), bytes(d.getJ()),
                    vp == null ? null : vp.getSeed(), vp == null ? 0 : vp.getPgenCounter().intValue());
        }
        // EC parameters are either a curve OID or an explicit curve; the explicit form goes
        // through EcKeyFactory, the named form through the module's curve name.
        if (!(p instanceof ASN1ObjectIdentifier)) {
            return EcKeyFactory.toEcParams(EC5Util.convertToSpec(X9ECParameters.getInstance(p)), kb);
        }
        // The dotted OID string is mapped to the module's curve name; an unmapped OID throws
        // rather than returning null.
        String curve = CurveNameMapper.mapCurveName(p.toString());
        if (curve == null) {
            throw new InvalidAlgorithmParameterException("Unknown named curve " + p);
        }
        return kb.newECParams(curve);
    }

    /** RSAES-OAEP-params DER for the given digests and label. */
    public static byte[] encodeOaep(String digest, String mgf, String mgfDigest, String pSource, byte[] label)
            throws InvalidAlgorithmParameterException {
        // Only MGF1, in any letter case, is accepted, and this is checked before either digest
        // name is looked up.
        if (!"MGF1".equalsIgnoreCase(mgf)) {
            throw new InvalidAlgorithmParameterException("Unsupported MGF: " + mgf);
        }
        // A null label is written as an empty octet string, so the pSpecified source is always
        // present; both digests get NULL parameters via digestId.
        return BerHelper.der(new RSAESOAEPparams(digestId(digest),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, digestId(mgfDigest)),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.id_pSpecified,
                        new DEROctetString(label == null ? new byte[0] : label))).toASN1Primitive());
    }

    public static OaepFields decodeOaep(byte[] ber, int off) throws InvalidAlgorithmParameterException {
        try {
            RSAESOAEPparams p = RSAESOAEPparams.getInstance(BerHelper.read(ber, off));
            AlgorithmIdentifier mgf = p.getMaskGenAlgorithm();
            AlgorithmIdentifier src = p.getPSourceAlgorithm();
            // A non-MGF1 mask or non-pSpecified source is returned as its dotted OID instead of
            // failing, but their parameters are still parsed as a digest AlgorithmIdentifier and
            // an octet string; a digest outside DIGESTS throws InvalidAlgorithmParameterException
            // directly from digestName.
            return new OaepFields(digestName(p.getHashAlgorithm()),
                    PKCSObjectIdentifiers.id_mgf1.equals(mgf.getAlgorithm()) ? "MGF1" : mgf.getAlgorithm().getId(),
                    digestName(AlgorithmIdentifier.getInstance(mgf.getParameters())),
                    PKCSObjectIdentifiers.id_pSpecified.equals(src.getAlgorithm()) ? "SpecifiedParams"
                            : src.getAlgorithm().getId(),
                    ASN1OctetString.getInstance(src.getParameters()).getOctets());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new InvalidAlgorithmParameterException("Invalid OAEP parameters");
        }
    }

    private static AlgorithmIdentifier digestId(String name) {
        // Upper-casing and dropping '-' and '/' lets several spellings match, e.g. "sha-512/256"
        // becomes "SHA512256" and "SHA-1" becomes "SHA1".
        String n = name.toUpperCase().replace("-", "").replace("/", "");
        for (String[] d : DIGESTS) {
            if (d[0].equals(n)) {
                return new AlgorithmIdentifier(new ASN1ObjectIdentifier(d[1]), DERNull.INSTANCE);
            }
        }
        throw new InvalidAlgorithmParameterException("Unsupported digest: " + name);
    }

    private static String digestName(AlgorithmIdentifier id) {
        for (String[] d : DIGESTS) {
            // Matches on the dotted OID only, ignoring the parameters; e.g. 2.16.840.1.101.3.4.2.1
            // gives "SHA-256".
            if (d[1].equals(id.getAlgorithm().getId())) {
                return d[2];
            }
        }
        throw new InvalidAlgorithmParameterException("Unsupported digest OID " + id.getAlgorithm());
    }

    static BigInteger big(byte[] b) {
        // Signum 1 reads the bytes as unsigned, e.g. {0xFF} gives 255, not -1.
        return new BigInteger(1, b);
    }

    static BigInteger big(BigNum n) {
        // A null BigNum stays null, so optional values such as j pass through as absent.
        return n == null ? null : new BigInteger(1, n.toOctetString());
    }

    static byte[] bytes(BigInteger v) {
        return v == null ? null : ByteUtils.toBytes(v);
    }
}
