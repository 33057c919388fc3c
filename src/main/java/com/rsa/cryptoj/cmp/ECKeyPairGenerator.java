/*
 * Produces elliptic-curve parameters for the inherited key pair generator. A requested size is
 * rounded up to a standard NIST curve, an ECGenParameterSpec is resolved by name through
 * CurveNameMapper, and an explicit ECParameterSpec is converted by EcKeyFactory. In strict mode,
 * checkKeySize enforces a 224-bit minimum and a cofactor ceiling for each size band. Also in
 * strict mode, checkSpec requires an unnamed explicit curve to be identifiable and mappable.
 * generateKeyPair defaults to 224 bits when the caller never initialized the generator.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

public class ECKeyPairGenerator extends AbstractKeyPairGenerator
{
    public ECKeyPairGenerator(FipsContext context, List<DeviceType> deviceTypes, CryptoModule token)
    {
        super("EC", context, deviceTypes, token);
    }

    public ECKeyPairGenerator(FipsContext context, List<DeviceType> deviceTypes)
    {
        super("EC", context, deviceTypes, null);
    }

    @Override
    public KeyPair generateKeyPair()
    {
        // 224 is the size that createParamsForSize maps to P224.
        if (!initialized)
            initialize(224, null);
        return super.generateKeyPair();
    }

    @Override
    String algorithmName()
    {
        return "EC";
    }

    @Override
    void checkKeySize(int sizeInBits, boolean strict) throws InvalidParameterException
    {
        // In non-strict mode every size is accepted, including ones below 224.
        if (!strict) {
            return;
        }
        // Each band is checked against one curve's cofactor. For example, 300 falls in the band
        // below 384 and is checked against P256. Sizes of 512 and above are checked against P521.
        if (sizeInBits < 224) {      /* Minimum key size */
            throw new InvalidParameterException();
        }
        else if( sizeInBits < 256 ) {   /* P-224 curve (cofactor up to 14) */
            // The named curve is built from the key builder and its cofactor is read, and a
            // cofactor above the band's limit throws an exception with no message.
            if( module.getKeyBuilder().newECParams("P224").getCofactor() > 14 )    //$NON-NLS-1$
                throw new InvalidParameterException();
        }
        else if( sizeInBits < 384 ) {     /* P-256 curve (cofactor up to 16) */
            if( module.getKeyBuilder().newECParams("P256").getCofactor() > 16 )    //$NON-NLS-1$
                throw new InvalidParameterException();
        }
        else if( sizeInBits < 512 ) {   /* P-384 curve (cofactor up to 24) */
            if( module.getKeyBuilder().newECParams("P384").getCofactor() > 24 )    //$NON-NLS-1$
                throw new InvalidParameterException();
        }
        else {                     /* P-521 curve (cofactor up to 32) */
            if( module.getKeyBuilder().newECParams("P521").getCofactor() > 32 )    //$NON-NLS-1$
                throw new InvalidParameterException();
        }
    }

    @Override
    void checkSpec( AlgorithmParameterSpec spec, boolean strict ) throws InvalidParameterException {
        if( !strict )
            return;

        // Only an explicit ECParameterSpec whose converted parameters lack a curve name is
        // checked. Named curves and other spec types pass untouched.
        if (spec instanceof ECParameterSpec
                && null == EcKeyFactory.toEcParams((ECParameterSpec) spec, module.getKeyBuilder()).getCurveName()) {

            // The explicit values must match a curve that ECCurveUtil knows, and that name must
            // also be accepted by CurveNameMapper. A null from either step rejects the spec.
            String curveName = com.rsa.jsafe.provider.ECCurveUtil.curveNameOf(EcKeyFactory.toEcParams((ECParameterSpec) spec, module.getKeyBuilder()));
            if(null == curveName)
                throw new InvalidParameterException("Invalid curve name");

            curveName = CurveNameMapper.mapCurveName(curveName);
            if(null == curveName)
                throw new InvalidParameterException("Invalid curve name");
        }
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        // A null spec is not rejected and yields P192.
        if( params == null ) {
            return module.getKeyBuilder().newECParams("P192"); //$NON-NLS-1$
        }

        /*
         * An ECGenParameterSpec names a standard curve.
         */
        if( params instanceof ECGenParameterSpec ) {
            ECGenParameterSpec genParams = (ECGenParameterSpec)params;
            // The caller's name is translated by CurveNameMapper before the key builder sees it,
            // and a name it cannot map is rejected.
            String curveName = CurveNameMapper.mapCurveName(genParams.getName());
            if(null == curveName)
                throw new InvalidAlgorithmParameterException("Invalid curve name");
            return module.getKeyBuilder().newECParams(curveName);
        }
        else if( params instanceof ECParameterSpec ) {
            // Explicit curve values are converted directly, without the name checks that checkSpec
            // applies in strict mode.
            return EcKeyFactory.toEcParams((ECParameterSpec)params, module.getKeyBuilder());
        }
        else {
            throw new InvalidAlgorithmParameterException(
                    "Parameters not valid for key generation algorithm."); //$NON-NLS-1$
        }
    }

    @Override
    AlgorithmParams createParamsForSize(int sizeInBits, SecureRandom random)
    {
        String curveName;
        // Each size is rounded up to the smallest standard curve that covers it, for example 200
        // gives P224 and 300 gives P384. Sizes above 521 fall back to P521.
        if( sizeInBits <= 192 )
            curveName = "P192"; //$NON-NLS-1$
        else if( sizeInBits <= 224 )
            curveName = "P224"; //$NON-NLS-1$
        else if( sizeInBits <= 256 )
            curveName = "P256"; //$NON-NLS-1$
        else if( sizeInBits <= 384 )
            curveName = "P384"; //$NON-NLS-1$
        else if( sizeInBits <= 521 )
            curveName = "P521"; //$NON-NLS-1$
        else{
            // curve is not supported.return the largest curve
            curveName = "P521"; //$NON-NLS-1$
        }

        // For example, a request for 256 bits gives P256 and a request for 257 gives P384.
        return module.getKeyBuilder().newECParams( curveName );
    }
}
