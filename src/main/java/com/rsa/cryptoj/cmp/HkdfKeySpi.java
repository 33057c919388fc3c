package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.HKDFSpec;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * A base class for a HKDF key derivation engine. This supplies the
 * {@link #engineGenerateSecret(java.security.spec.KeySpec)}. This does not
 * support {@link #engineGetKeySpec(javax.crypto.SecretKey, Class)} or
 * {@link #engineTranslateKey(javax.crypto.SecretKey)}.
 */
public abstract class HkdfKeySpi extends KeySpiBase {

    /**
     * Error message returned/thrown due to the unsupported functionality.
     */
    private static final String UNSUPPORTED_MSG =
            "Functionality not supported for this KDF.";
    /**
     * The KDF used for key derivation.
     */
    private KDF kdf;

    /**
     * Create a key factory engine specific to HKDF.
     *
     * @param name        the algorithm name
     * @param context     the context to operate in
     * @param deviceTypes the device types to use
     */
    HkdfKeySpi(String name, FipsContext context, List<DeviceType> deviceTypes) {
        super(name, context, deviceTypes, null);
        // The one-element array lets createKdf hand back the module it chose, so that parameters
        // and keys are built from the same module as the KDF.
        CryptoModule[] moduleAsArray = new CryptoModule[1];
        kdf = CipherFactory.createKdf(algorithmName, this.context, this.deviceTypes, moduleAsArray);
        module = moduleAsArray[0];
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (!(keySpec instanceof HKDFSpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        try {
            HKDFSpec hkdfSpec = (HKDFSpec) keySpec;
            AlgInputParams params = buildParams(hkdfSpec);
            return deriveKey(hkdfSpec.getIkm(), params);
        } catch (CryptoException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    /**
     * Build the parameters to expand or derive from a given spec.
     *
     * @param hkdfSpec the specification to build from
     * @return the resulting parameters, including key bits and optionally info, a salt and IV
     */
    private AlgInputParams buildParams(HKDFSpec hkdfSpec) {
        AlgInputParams params = module.newAlgInputParams();
        // keyBits and expand are always set, while info, salt and IV are only set when the spec
        // supplies them.
        params.set("keyBits", hkdfSpec.getKeyLength());
        params.set("expand", hkdfSpec.justExpand());
        if (hkdfSpec.getOtherInfo() != null) {
            params.set("info", hkdfSpec.getOtherInfo());
        }
        if (hkdfSpec.getSalt() != null) {
            params.set("salt", hkdfSpec.getSalt());
        }
        if (hkdfSpec.getIv() != null) {
            params.set("iv", hkdfSpec.getIv());
        }
        return params;
    }

    /**
     * Derive the key using the initial key material and configured parameters.
     *
     * @param ikmBytes       the initial key material, may be null
     * @param algInputParams the algorithm parameters
     * @return the resulting secret key
     */
    private SecretKey deriveKey(byte[] ikmBytes, AlgInputParams algInputParams) {
        KeyBuilder keyBuilder = module.getKeyBuilder();
        // Null initial key material is passed straight to the KDF rather than wrapped in a key.
        com.rsa.crypto.SecretKey ikm = ikmBytes == null ? null :
                keyBuilder.newSecretKey(ikmBytes, 0, ikmBytes.length);
        BaseSecretKey key = new BaseSecretKey(kdf.generate(ikm, algInputParams));
        // The temporary input key is wiped once the derived key has been produced.
        SecureWipe.INSTANCE.clear(ikm);
        return key;
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key,
                                       Class desiredClass) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    @Override
    public SecretKey engineTranslateKey(SecretKey key) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    // Implementations for each HKDF digest.

    public static class HkdfSha512256Spi extends HkdfKeySpi {
        public HkdfSha512256Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA512-256", context, deviceTypes);
        }
    }

    public static class HkdfSha512224Spi extends HkdfKeySpi {
        public HkdfSha512224Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA512-224", context, deviceTypes);
        }
    }

    public static class HkdfSha512Spi extends HkdfKeySpi {
        public HkdfSha512Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA512", context, deviceTypes);
        }
    }

    public static class HkdfSha384Spi extends HkdfKeySpi {
        public HkdfSha384Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA384", context, deviceTypes);
        }
    }

    public static class HkdfSha256Spi extends HkdfKeySpi {
        public HkdfSha256Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA256", context, deviceTypes);
        }
    }

    public static class HkdfSha224Spi extends HkdfKeySpi {
        public HkdfSha224Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA224", context, deviceTypes);
        }
    }

    public static class HkdfSha1Spi extends HkdfKeySpi {
        public HkdfSha1Spi(final FipsContext context, final List<DeviceType> deviceTypes) {
            super("HKDF/HMAC/SHA1", context, deviceTypes);
        }
    }
}
