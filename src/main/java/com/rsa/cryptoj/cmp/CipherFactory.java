/*
 * Creates module objects by trying a list of device types in order. Each public method hands its
 * creation step to first(), which asks ModuleRegistry for each device's module and returns the
 * first object made. The methods with a used array also report the module that made the object, so
 * the caller can keep working with that module.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SymmCipher;

import java.util.List;
import java.util.function.Function;

/**
 * Makes module objects from the first device of a list whose module is available and has the
 * algorithm. The one-element module arrays, when given, receive the module that was used.
 */
public final class CipherFactory {

    private CipherFactory() {
    }

    /**
     * Devices whose module is unavailable are skipped silently; a module lacking the algorithm is
     * remembered and the next device is tried. Only the last NoSuchAlgorithmException is rethrown,
     * and ModuleUnavailableException only when no device got as far as trying, an empty list
     * included. For example, with devices A and B, where A is unavailable and B lacks the
     * algorithm, B's exception is thrown.
     */
    private static <T> T first(FipsContext context, List<DeviceType> deviceTypes, CryptoModule[] used,
            Function<CryptoModule, T> make) {
        NoSuchAlgorithmException missing = null;
        for (DeviceType type : deviceTypes) {
            CryptoModule module;
            try {
                module = ModuleRegistry.getModuleFor(context, type);
            } catch (ModuleUnavailableException e) {
                continue;
            }
            try {
                // Any other exception from make leaves at once, without trying the remaining
                // devices.
                T made = make.apply(module);
                // The slot is written only on success, so after a failure it keeps whatever the
                // caller put there.
                if (used != null) {
                    used[0] = module;
                }
                return made;
            } catch (NoSuchAlgorithmException e) {
                missing = e;
            }
        }
        if (missing != null) {
            throw missing;
        }
        throw new ModuleUnavailableException("No devices available.");
    }

    public static SymmCipher newSymmetricCipher(String alg, FipsContext context,
            List<DeviceType> deviceTypes, CryptoModule[] used) {
        return first(context, deviceTypes, used, m -> m.newSymmetricCipher(alg));
    }

    public static Cipher newKeyWrapCipher(String alg, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule[] used) {
        return first(context, deviceTypes, used, m -> m.newKeyWrapCipher(alg));
    }

    public static Cipher newAsymmetricCipher(String alg, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule[] used) {
        return first(context, deviceTypes, used, m -> m.newAsymmetricCipher(alg));
    }

    public static AlgParamGenerator createParamGenerator(String alg, FipsContext context,
            List<DeviceType> deviceTypes, CryptoModule[] used) {
        return first(context, deviceTypes, used, m -> m.newAlgParamGenerator(alg));
    }

    public static KDF createKdf(String alg, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule[] used) {
        return first(context, deviceTypes, used, m -> m.newKDF(alg));
    }

    /**
     * Without a used array, digests, input parameters and keys are made without telling the caller
     * which module they came from.
     */
    public static MessageDigest createDigest(String alg, FipsContext context, List<DeviceType> deviceTypes) {
        return first(context, deviceTypes, null, m -> m.newMessageDigest(alg));
    }

    public static AlgInputParams newAlgInputParams(FipsContext context, List<DeviceType> deviceTypes) {
        return first(context, deviceTypes, null, CryptoModule::newAlgInputParams);
    }

    public static SecretKey createSecretKey(String alg, byte[] data, int off, int len, FipsContext context,
            List<DeviceType> deviceTypes) {
        // off and len select the key material within data, which goes to the module's key builder
        // as given.
        return first(context, deviceTypes, null, m -> m.getKeyBuilder().newSecretKey(data, off, len, alg));
    }

    public static PasswordKey createPasswordKey(char[] password, int off, int len, FipsContext context,
            List<DeviceType> deviceTypes) {
        return first(context, deviceTypes, null, m -> m.getKeyBuilder().newPasswordKey(password, off, len));
    }
}
