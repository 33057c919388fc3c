/*
 * Provides password-based key factories. engineGenerateSecret turns a PBEKeySpec into a
 * PbeSecretKey that holds a module PasswordKey, the spec's salt, iteration count and key length,
 * and this factory's algorithm name. toKeySpec goes the other way, giving back a PBEKeySpec with
 * only the password. The nested classes only fix the algorithm name.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

public class PbeKeySpi extends KeySpiBase {
    public PbeKeySpi(String algorithmName, FipsContext context, List<DeviceType> deviceTypes) {
        super(algorithmName, context, deviceTypes, null);
    }

    @Override
    protected KeySpec toKeySpec(SecretKey key, Class desiredClass) throws InvalidKeySpecException {
        // Unlike the other factories, this one throws for an unsupported class instead of
        // returning null.
        if (desiredClass != PBEKeySpec.class)
            throw new InvalidKeySpecException("The specified key spec is invalid.");

        // A PbeSecretKey wrapping a PasswordKey encodes its password as bytes, so this recovers
        // the characters; salt and count are not carried over.
        char[] password = ByteUtils.bytesToChars(key.getEncoded());

        return new PBEKeySpec(password);
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("The specified key is invalid.");
        }

        PBEKeySpec pbeKeySpec = (PBEKeySpec) keySpec;
        // PBEKeySpec returns a copy of the password and throws IllegalStateException once it is
        // cleared. An unset salt is null and an unset count or length is 0, and these values pass
        // on unchanged.
        char[] password = pbeKeySpec.getPassword();
        byte[] salt = pbeKeySpec.getSalt();
        int iterations = pbeKeySpec.getIterationCount();
        int keyLength = pbeKeySpec.getKeyLength();

        // The password key serves both as the wrapped key and as the password source.
        PasswordKey cmpKey = CipherFactory.createPasswordKey(password, 0,
                password.length, context, deviceTypes);
        // The salt may be null here; PbeSecretKey.getSalt returns null in that case.
        return new PbeSecretKey(cmpKey, cmpKey, salt, iterations,
                keyLength, algorithmName);
    }

    public static class PbmKeySpi extends PbeKeySpi { // Password-Based MAC
        public PbmKeySpi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("PBM", context, deviceTypes);
        }
    }

    public static class Pkcs12PbeKeySpi extends PbeKeySpi {
        public Pkcs12PbeKeySpi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("PKCS12PBE", context, deviceTypes);
        }
    }

    public static class Pkcs12PbeSha1Rc2KeySpi extends PbeKeySpi {
        public Pkcs12PbeSha1Rc2KeySpi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("PKCS12PBEWithSHA1AndRC2", context, deviceTypes);
        }
    }

    public static class PbeSha1Rc2KeySpi extends PbeKeySpi {
        public PbeSha1Rc2KeySpi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("PBEWithSHA1AndRC2", context, deviceTypes);
        }
    }

    public static class PbeSha1DesKeySpi extends PbeKeySpi {
        public PbeSha1DesKeySpi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("PBEWithSHA1AndDES", context, deviceTypes);
        }
    }

    public static class PbeMd5DesKeySpi extends PbeKeySpi {
        public PbeMd5DesKeySpi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("PBEWithMD5AndDES", context, deviceTypes);
        }
    }
}
