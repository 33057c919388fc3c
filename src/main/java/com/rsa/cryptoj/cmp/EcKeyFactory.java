/*
 * Converts elliptic-curve key material between spec objects and provider key objects. The two
 * toEcParams overloads turn either a curve name or a full ECParameterSpec into an ECParams object.
 * The full-spec form maps specs matching the stored P256 or P384 values to named parameters and
 * passes any other curve on explicitly. generatePublic builds a native key from a JCE spec, checks
 * its coordinates with validatePublicKey, or resolves a PKCS#11 spec, then wraps the key through
 * KeyObjectFactory. getKeySpec converts only JCE EC keys back into standard specs.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

/**
 * Converts between EC key specifications and key objects.
 */
public class EcKeyFactory extends AbstractKeyFactory {

    /**
     * These are the parameter-type codes passed to newECParams. toEcParams starts at
     * PARAM_TYPE_NAMED_CURVE and switches to EXPLICIT or IMPLICIT according to which seeds an
     * extended spec carries.
     */
    public final static byte PARAM_TYPE_NAMED_CURVE = 1;
    public final static byte PARAM_TYPE_EXPLICIT = 2;
    public final static byte PARAM_TYPE_IMPLICIT = 3;
    /**
     * These are point format codes. toEcParams writes POINT_FORMAT_UNCOMPRESSED into its
     * pointformat array for prime-field curves.
     */
    public final static byte POINT_FORMAT_UNCOMPRESSED = 4;
    public final static byte POINT_FORMAT_COMPRESSED = 1;

    /**
     * Besides "EC", isKeyCompatible accepts keys whose algorithm equals one of these strings,
     * ignoring case.
     */
    private static final String OID_EC_PUBLIC_KEY = "1.2.840.10045.2.1";
    private static final String OID_EC_DH = "1.3.132.1.12";


    /**
     * These are the reference values compared by isP256Curve. A prime-field spec equal to every
     * one of them, with cofactor 1, is replaced by the named "P256" parameters.
     */
    private static final BigInteger P256_PRIME = new BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff"
            , 16);
    private static final BigInteger P256_A = new BigInteger("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc"
            , 16);
    private static final BigInteger P256_B = new BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b"
            , 16);
    private static final BigInteger P256_GX = new BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"
            , 16);
    private static final BigInteger P256_GY = new BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"
            , 16);
    private static final BigInteger P256_ORDER = new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551"
            , 16);

    /**
     * These are the reference values compared by isP384Curve, used in the same way to select the
     * named "P384" parameters.
     */
    private static final BigInteger P384_PRIME = new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff"
            , 16);
    private static final BigInteger P384_A = new BigInteger("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc"
            , 16);
    private static final BigInteger P384_B = new BigInteger("b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef"
            , 16);
    private static final BigInteger P384_GX = new BigInteger("aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7"
            , 16);
    private static final BigInteger P384_GY = new BigInteger("3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f"
            , 16);
    private static final BigInteger P384_ORDER = new BigInteger("ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973"
            , 16);

    /**
     * This form passes null as the module to the superclass. The three-argument form supplies one
     * for the PKCS#11 branches and KeyObjectFactory.
     */
    public EcKeyFactory(FipsContext cryptoConfig, List<DeviceType> deviceTypes) {
        super("EC", cryptoConfig, deviceTypes,null);
    }

    public EcKeyFactory(FipsContext cryptoConfig, List<DeviceType> deviceTypes, CryptoModule module) {
        super("EC", cryptoConfig, deviceTypes,module);
    }

    @Override
    protected boolean isKeyCompatible(Key key) {
        if(key == null) {
            return false;
        } else {
            // "EC" must match exactly, while the two OID strings are compared without regard to
            // case.
            return "EC".equals(key.getAlgorithm()) ||
                   key.getAlgorithm().equalsIgnoreCase(OID_EC_PUBLIC_KEY) ||
                   key.getAlgorithm().equalsIgnoreCase(OID_EC_DH);
        }
    }

    @Override
    PublicKey generatePublic( KeySpec keySpec ) throws InvalidKeySpecException {
        com.rsa.crypto.PublicKey ecPublicKey = null;
        if (keySpec instanceof ECPublicKeySpec) {
            ECPublicKeySpec eckeySpec = (ECPublicKeySpec) keySpec;

            BigInteger x = eckeySpec.getW().getAffineX();
            BigInteger y = eckeySpec.getW().getAffineY();
            // intValue keeps only the low 32 bits, so this rejects any point whose two coordinates
            // both have all-zero low 32 bits, the point (0,0) among them.
            if (x.intValue() == 0 && y.intValue() == 0) {
                throw new InvalidKeySpecException("Invalid EC key value.");
            }

            ECParams params;
            try {
                // The InvalidAlgorithmParameterException caught here must be unchecked, since
                // toEcParams declares no exceptions. It is rewrapped so that callers see
                // InvalidKeySpecException.
                params = toEcParams(  eckeySpec.getParams(), keyBuilder);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeySpecException(e);
            }
            try {
                ecPublicKey = keyBuilder.newECPublicKey(ByteUtils.toByteArray(eckeySpec.getW().getAffineX()),
                                                        ByteUtils.toByteArray(eckeySpec.getW().getAffineY()),
                                                        params);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
            // The size check runs only for JCE specs; keys resolved through PKCS#11 are not passed
            // to it.
            validatePublicKey(ecPublicKey);
        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            ecPublicKey = (com.rsa.crypto.PublicKey) Pkcs11KeyUtil.createKey(module, keySpec,
                    KeyAttributes.publicKeyClass(),
                    KeyAttributes.ecKeyType());
        } else {
            throw new InvalidKeySpecException("Invalid key spec.");
        }
        return (PublicKey) KeyObjectFactory.createKeyObject(algorithm, ecPublicKey, module);
    }

    @Override
    void validatePublicKey( com.rsa.crypto.PublicKey publicKey ) throws InvalidKeySpecException {
        // Coordinates are read as unsigned bytes. The key is rejected when both are zero or when
        // either needs more bits than getFieldSize of its parameters; for a field size of 256, an
        // x with bitLength 257 fails and one with 256 passes.
        ECPublicKey ecPubKey = (ECPublicKey) publicKey;
        int xLen = new BigInteger(1, ecPubKey.getPublicPoint().getX()).bitLength();
        int yLen = new BigInteger(1, ecPubKey.getPublicPoint().getY()).bitLength();
        if( xLen == 0 && yLen == 0 ||
            (xLen > ecPubKey.getParams().getFieldSize() ) ||
            (yLen > ecPubKey.getParams().getFieldSize() ) ) {
            throw new InvalidKeySpecException("Invalid EC public key.");
        }
    }

    /*
     * Converts a given ECGenParameterSpec object to an ECParams object.
     */
    public static ECParams toEcParams( ECGenParameterSpec genSpec, CryptoModule module ) {

        // The requested name is translated by CurveNameMapper. An unmapped name makes this return
        // null instead of throwing, so callers must check for null.
        String name = CurveNameMapper.mapCurveName(genSpec.getName());
        if(name == null) {
            return null;
        } else {
            return module.getKeyBuilder().newECParams(name);
        }
    }


    /*
     * Converts a given ECParameterSpec to an ECParams object.
     */
    public static ECParams toEcParams( ECParameterSpec recSpec, KeyBuilder keyBuilder ) {
        EllipticCurve curve = recSpec.getCurve();
        byte[] seed = null;
        String hashAlg = null;
        String curveDigest = null;
        // Plain specs, and extended specs without a generator seed, keep the named-curve type even
        // when they fall through to explicit parameter building.
        int paramType = PARAM_TYPE_NAMED_CURVE;

        if( recSpec instanceof ECExtendedParameterSpec ) {
            ECExtendedParameterSpec extSpec = (ECExtendedParameterSpec) recSpec;
            seed = extSpec.getGeneratorVerifiable().getSeed();
            hashAlg = extSpec.getGeneratorVerifiable().getDigest();
            curveDigest = extSpec.getCurveDigest();

            // With both a generator seed and a curve seed the type is EXPLICIT; with only the
            // generator seed it is IMPLICIT. hashAlg and curveDigest come from the extended spec
            // either way.
            if(seed != null && recSpec.getCurve().getSeed() != null) {
                paramType = PARAM_TYPE_EXPLICIT;
            } else if(seed != null) {
                paramType = PARAM_TYPE_IMPLICIT;
            }
        } else {
            // A plain spec has no generator seed or hash algorithm, so only the curve digest is
            // set: "SHA1" when the curve carries a seed, otherwise null.
            curveDigest = recSpec.getCurve().getSeed() == null ? null : "SHA1";
        }

        // The standard NIST P256 and P384 curves are mapped to their named parameters;
        // any other curve is passed on with its explicit parameters.
        byte pointformat[] = new byte[1];

        ECParams params;
        if(curve.getField() instanceof ECFieldFp ) { // prime fields
            pointformat[0] = POINT_FORMAT_UNCOMPRESSED;
            ECFieldFp f = (ECFieldFp) curve.getField();
            // The named curves are tried before explicit building, so a spec matching P256 or P384
            // loses its seed and digest details and keeps only the curve name.
            if(isP256Curve(f, curve, recSpec)) {
                params = keyBuilder.newECParams("P256");
            } else if(isP384Curve(f, curve, recSpec)) {
                params = keyBuilder.newECParams("P384");
            } else {
                // Any other prime curve is passed through field prime, a, b, curve seed, generator
                // x and y, cofactor, order, digest, type, generator seed and hash, all as unsigned
                // byte arrays where numeric.
                params = keyBuilder.newECParams(
                        ByteUtils.toByteArray(f.getP()),
                        ByteUtils.toByteArray(curve.getA()),
                        ByteUtils.toByteArray(curve.getB()),
                        curve.getSeed(),
                        ByteUtils.toByteArray(recSpec.getGenerator().getAffineX()),
                        ByteUtils.toByteArray(recSpec.getGenerator().getAffineY()),
                        recSpec.getCofactor(),
                        ByteUtils.toByteArray(recSpec.getOrder()),
                        curveDigest, paramType, seed, hashAlg);
            }
        } else { // characteristic two fields (ECFieldF2m)
            // Any field that is not ECFieldFp is cast to ECFieldF2m, so a third field
            // implementation would fail here with ClassCastException.
            ECFieldF2m f = (ECFieldF2m) curve.getField();
            int[] ks = f.getMidTermsOfReductionPolynomial();
            // The JDK reports the middle terms of the reduction polynomial from highest to lowest.
            // They pass through ByteArrayUtil.reverse before reaching the key builder.
            ks = ByteArrayUtil.reverse(ks);
            params = keyBuilder.newECParams(
                        f.getM(),
                        ks,
                        ByteUtils.toByteArray(curve.getA()),
                        ByteUtils.toByteArray(curve.getB()),
                        curve.getSeed(),
                        ByteUtils.toByteArray(recSpec.getGenerator().getAffineX()),
                        ByteUtils.toByteArray(recSpec.getGenerator().getAffineY()),
                        recSpec.getCofactor(),
                        ByteUtils.toByteArray(recSpec.getOrder()),
                        curveDigest, paramType, seed, hashAlg);
        }

        return params;
    }

    private static boolean isP256Curve( ECFieldFp f, EllipticCurve curve, ECParameterSpec spec ) {
        // All seven values must match. A curve equal to P256 except for its generator or cofactor
        // still goes to explicit parameters.
        return ( f.getP().compareTo(P256_PRIME) == 0 &&
                 curve.getA().compareTo(P256_A) == 0 &&
                 curve.getB().compareTo(P256_B) == 0 &&
                 spec.getGenerator().getAffineX().compareTo(P256_GX) == 0 &&
                 spec.getGenerator().getAffineY().compareTo(P256_GY) == 0 &&
                 spec.getOrder().compareTo(P256_ORDER) == 0 &&
                 spec.getCofactor() == 1 );
    }

    private static boolean isP384Curve( ECFieldFp f, EllipticCurve curve, ECParameterSpec spec ) {
        return ( f.getP().compareTo(P384_PRIME) == 0 &&
                 curve.getA().compareTo(P384_A) == 0 &&
                 curve.getB().compareTo(P384_B) == 0 &&
                 spec.getGenerator().getAffineX().compareTo(P384_GX) == 0 &&
                 spec.getGenerator().getAffineY().compareTo(P384_GY) == 0 &&
                 spec.getOrder().compareTo(P384_ORDER) == 0 &&
                 spec.getCofactor() == 1 );
    }

    /**
     * Unlike generatePublic, the JCE branch applies no range or zero check to the scalar s before
     * building the key.
     */
    @Override
    PrivateKey generatePrivate( KeySpec keySpec ) throws InvalidKeySpecException {
        com.rsa.crypto.PrivateKey ecPrivateKey;
        if (keySpec instanceof ECPrivateKeySpec) {
            ECParams params;
            ECPrivateKeySpec eckeySpec = (ECPrivateKeySpec) keySpec;
            try {
                params = toEcParams(eckeySpec.getParams(), keyBuilder);
            } catch (InvalidAlgorithmParameterException e) {
                // This wraps the unchecked parameter failure from toEcParams, as generatePublic
                // does.
                throw new InvalidKeySpecException(e);
            }
            try {
                ecPrivateKey = keyBuilder.newECPrivateKey( ByteUtils.toByteArray(eckeySpec.getS()), params);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }

        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            ecPrivateKey = (com.rsa.crypto.PrivateKey) Pkcs11KeyUtil.createKey(module, keySpec,
                    KeyAttributes.privateKeyClass(),
                    KeyAttributes.ecKeyType());
        } else {
            throw new InvalidKeySpecException("Invalid key spec.");
        }
        return (PrivateKey) KeyObjectFactory.createKeyObject(algorithm, ecPrivateKey, module);
    }

    @Override
    KeySpec getKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        // Only JCE EC keys paired with the matching standard spec class convert. PKCS#11-backed
        // keys created above cannot be turned back into a spec here and reach the exception below.
        if (key instanceof java.security.interfaces.ECPublicKey && keySpecClass == ECPublicKeySpec.class) {
            return new ECPublicKeySpec(((java.security.interfaces.ECPublicKey) key).getW(), ((java.security.interfaces.ECPublicKey) key).getParams());
        } else if (key instanceof ECPrivateKey && keySpecClass == ECPrivateKeySpec.class) {
            return new ECPrivateKeySpec(((ECPrivateKey) key).getS(), ((ECPrivateKey) key).getParams());
        } else {
            throw new InvalidKeySpecException("Invalid key spec.");
        }
    }

}
