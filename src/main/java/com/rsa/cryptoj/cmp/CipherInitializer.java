package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

import java.security.InvalidAlgorithmParameterException;

/**
 * Checks keys and RSA key generation parameters against the policy of the module they are used
 * with (nothing to check for a module without one). The mode is the operation: 1 key
 * generation, 3 encryption or decryption; all get the same checks.
 */
public final class CipherInitializer {
    private CipherInitializer() {
    }

    public static void checkKey(int mode, CryptoModule module, PublicKey key) {
        FipsPolicy p = policy(module);
        if (p != null) {
            p.checkPublicKeyStrength(key);
        }
    }

    public static void checkKey(int mode, CryptoModule module, PrivateKey key) {
        FipsPolicy p = policy(module);
        if (p != null) {
            p.checkPrivateKeyStrength(key);
        }
    }

    public static void validate(int mode, CryptoModule module, SecretKey key) {
        FipsPolicy p = policy(module);
        if (p != null) {
            p.checkSecretKey(key);
        }
    }

    public static void initialize(int mode, CryptoModule module, AlgInputParams params)
            throws InvalidAlgorithmParameterException {
        // Missing parameters are refused even for a module that has no policy.
        if (params == null) {
            throw new InvalidAlgorithmParameterException("Key generation parameters missing.");
        }
        FipsPolicy p = policy(module);
        if (p != null) {
            p.validateRsaParams(params);
        }
    }

    /**
     * Only a CheckedCryptoModule carries a policy. For any other module, or null, every check is
     * skipped.
     */
    private static FipsPolicy policy(CryptoModule module) {
        return module instanceof CheckedCryptoModule ? ((CheckedCryptoModule) module).getConfig() : null;
    }
}
