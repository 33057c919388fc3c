/*
 * Recovers a secret key from Shamir secret-sharing shares and exposes such keys as SSSKeySpec.
 * engineGenerateSecret requires the DEFAULT device type and checks that enough x and y shares are
 * present for the spec's threshold. It then asks the DEFAULT module's key builder to rebuild the
 * secret, wraps it in a BaseSecretKey, and wipes the spec's share arrays afterwards. toKeySpec and
 * validateAlgorithm narrow the base-class conversions to SssSecretKey and the exact algorithm name
 * SSS.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.SSSKeySpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * This class is the backend for SecretKeyFactory used to recover Shamir secret sharing keys and convert
 * between SecretKey and KeySpec.
 */
public class ShamirKeyFactory extends KeySpiBase {
    /**
     * Constructor for ShamirKeyFactory.
     * 
     * @param context the FIPS context to use the module in
     * @param deviceTypes the device types to attempt to use for the Shamir key
     */
    public ShamirKeyFactory(
        FipsContext context, List<DeviceType> deviceTypes, CryptoModule systemModule) {
        super("SSS", context, deviceTypes, systemModule);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // Only use the DEFAULT device type
        if (!deviceTypes.contains(DeviceType.DEFAULT)) {
            // Other device types are never tried; without DEFAULT in the list the call fails
            // before the spec is examined.
            throw new InvalidKeySpecException("Key not supported by device type.");
        }

        // At this point, the keySpec should only be SSSKeySpec
        if (!(keySpec instanceof SSSKeySpec)) {
            throw new InvalidKeySpecException("Key spec type not supported.");
        }

        SSSKeySpec shamirKeySpec = (SSSKeySpec) keySpec;
        int keyThreshold = shamirKeySpec.getKeyThreshold();
        byte[] modulus = shamirKeySpec.getModulus();
        byte[][] xData = shamirKeySpec.getXData();
        byte[][] yData = shamirKeySpec.getYData();

        // Both share arrays must reach the threshold; with a threshold of 3, two x values fail
        // here even if three y values exist.
        if (xData.length < keyThreshold || yData.length < keyThreshold) {
            throw new InvalidKeySpecException("Not enough shared data to reconstruct the secret.");
        }

        byte[] digestData = shamirKeySpec.getDigestData();
        try {
            CryptoModule module = ModuleRegistry.getModuleFor(context, DeviceType.DEFAULT);
            com.rsa.crypto.SecretKey key = module.getKeyBuilder().recoverShamirSecretKey(
                modulus, xData, yData, shamirKeySpec.getDigest(), digestData);
            return new BaseSecretKey(key);
        } catch (InvalidAlgorithmParameterException e) {
            // Only the message is carried over, not the cause.
            throw new InvalidKeySpecException(e.getMessage());
        } catch (CryptoException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } finally {
            // Wiping runs whether recovery succeeds or fails, clearing the arrays this method took
            // from the spec.
            SecureWipe.wiper.wipe(modulus);
            SecureWipe.wiper.wipe(xData);
            SecureWipe.wiper.wipe(yData);
            SecureWipe.wiper.wipe(digestData);
        }
    }

    @Override
    protected KeySpec toKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException {
        if (keySpecClass == SSSKeySpec.class) {
            if (!(key instanceof SssSecretKey)) {
                throw new InvalidKeySpecException("Key is not an SSSSecretKey.");
            }
            return ((SssSecretKey) key).getCoreKey();
        }

        // Any other key spec class yields null rather than an exception.
        return null;
    }

    @Override
    protected void validateAlgorithm(String algorithm) throws InvalidKeyException {
        // The match against SSS is exact and case-sensitive.
        if (!algorithm.equals(algorithmName)) {
            throw new InvalidKeyException("Invalid key: was " + algorithm
                + " expected " + algorithmName);
        }
    }
}
