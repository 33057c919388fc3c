/*
 * Adapts a module KeyAgreement to the JCE KeyAgreementSpi contract. The module is chosen once at
 * construction, and every key passed in is converted into that module through
 * SignatureEngine.toModuleKey before it reaches the agreement. The expected order is engineInit
 * with the private key, engineDoPhase with the peer's public key, then one of the
 * engineGenerateSecret forms. Key conversion and agreement failures become InvalidKeyException, or
 * IllegalStateException when generating the secret.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyAgreement;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the KeyAgreement services: a module key agreement, with the engine methods open to the library's own
 * callers.
 */
public abstract class KeyAgreementEngine extends KeyAgreementSpi {

    private final CryptoModule module;
    private final KeyAgreement agreement;

    /** The named module agreement of the given module, or of the first available device when module is null. */
    protected KeyAgreementEngine(final String alg, final FipsContext context, final List<DeviceType> deviceTypes,
            final CryptoModule module) {
        // With no explicit module, the first available device for the context and device types is
        // used. Every later key conversion targets this same module.
        this.module = module != null ? module : ModuleRegistry.getFirstAvailable(context, deviceTypes);
        this.agreement = this.module.newKeyAgreement(alg);
    }

    @Override
    public void engineInit(final Key key, final SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("A private key is required.");
        }
        try {
            // A converted key that is not a module private key surfaces as ClassCastException and
            // is reported as InvalidKeyException like a module failure.
            agreement.init((com.rsa.crypto.PrivateKey) SignatureEngine.toModuleKey(key, module));
        } catch (CryptoException | ClassCastException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(final Key key, final AlgorithmParameterSpec params, final SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Any non-null spec is rejected, so only the two-argument init path is actually supported.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters are accepted.");
        }
        engineInit(key, random);
    }

    @Override
    public Key engineDoPhase(final Key key, final boolean lastPhase) throws InvalidKeyException {
        if (!(key instanceof PublicKey)) {
            throw new InvalidKeyException("A public key is required.");
        }
        try {
            agreement.doPhase((com.rsa.crypto.PublicKey) SignatureEngine.toModuleKey(key, module), lastPhase);
        } catch (CryptoException | ClassCastException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        // Returns null because no intermediate key is produced; the lastPhase flag is passed
        // straight to the module agreement.
        return null;
    }

    @Override
    public byte[] engineGenerateSecret() {
        try {
            return agreement.getSecret();
        } catch (CryptoException e) {
            // The JCE signature of this method allows no checked exception, so module failures
            // become IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected int engineGenerateSecret(final byte[] sharedSecret, final int offset) throws ShortBufferException {
        // The secret is computed before the buffer is checked. A buffer shorter than secret.length
        // from offset on gets ShortBufferException only after the agreement has produced it.
        byte[] secret = engineGenerateSecret();
        if (sharedSecret.length - offset < secret.length) {
            throw new ShortBufferException("Output buffer too short.");
        }
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        return secret.length;
    }

    @Override
    protected SecretKey engineGenerateSecret(final String algorithm) {
        // The algorithm name is passed to SecretKeySpec unchecked; the key bytes are the raw
        // shared secret.
        return new SecretKeySpec(engineGenerateSecret(), algorithm);
    }
}
