package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the secret key factories: turns raw key bytes into module keys, with hooks for the
 * accepted specs, key lengths and algorithm names.
 */
public abstract class KeySpiBase extends SecretKeyFactorySpi {

    protected final String algorithmName;
    protected final FipsContext context;
    protected final List<DeviceType> deviceTypes;
    /** The module keys are built in; null to take the first available device. */
    protected CryptoModule module;

    protected KeySpiBase(String algorithmName, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule module) {
        this.algorithmName = algorithmName;
        this.context = context;
        this.deviceTypes = deviceTypes;
        this.module = module;
    }

    /** Checks the raw key bytes; accepts any length by default. */
    protected void validateKey(byte[] keyBytes) throws InvalidKeyException {
    }

    /** Checks a key or spec algorithm name; by default it must equal this factory's, ignoring case. */
    protected void validateAlgorithm(String algorithm) throws InvalidKeyException {
        if (!algorithmName.equalsIgnoreCase(algorithm)) {
            throw new InvalidKeyException("Invalid key: was " + algorithm + " expected " + algorithmName);
        }
    }

    /** Extracts the key bytes from a spec; by default only a SecretKeySpec of this algorithm. */
    protected byte[] decodeKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof SecretKeySpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        try {
            validateAlgorithm(((SecretKeySpec) keySpec).getAlgorithm());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
        return ((SecretKeySpec) keySpec).getEncoded();
    }

    /** Builds a spec of the requested class, or returns null if this factory has no special form. */
    protected KeySpec toKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
        return null;
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // SecretKeySpec.getEncoded returns a copy, so wiping keyBytes leaves the caller's spec
        // unchanged.
        byte[] keyBytes = decodeKeySpec(keySpec);
        try {
            // Key-length or algorithm rejections must become InvalidKeySpecException, the only
            // checked exception this method may throw.
            return newKey(keyBytes);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } finally {
            // The raw bytes are wiped whether newKey succeeds or throws.
            SecureWipe.INSTANCE.wipe(keyBytes);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
        if (key == null || keySpecClass == null) {
            throw new InvalidKeySpecException("key or keySpec class is null");
        }
        try {
            validateAlgorithm(key.getAlgorithm());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
        // A subclass's own spec form comes first; the SecretKeySpec fallback is used only when it
        // returns null.
        KeySpec spec = toKeySpec(key, keySpecClass);
        if (spec != null) {
            return spec;
        }
        byte[] encoded = key.getEncoded();
        // isAssignableFrom also accepts supertypes, so a request for KeySpec.class gets a
        // SecretKeySpec.
        if (keySpecClass.isAssignableFrom(SecretKeySpec.class) && encoded != null) {
            return new SecretKeySpec(encoded, key.getAlgorithm());
        }
        throw new InvalidKeySpecException("The specified key spec is invalid.");
    }

    @Override
    public SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null.");
        }
        validateAlgorithm(key.getAlgorithm());
        // Keys of this library are returned unchanged once their algorithm matches; only foreign
        // keys are rebuilt from their encoding.
        if (key instanceof BaseSecretKey) {
            return key;
        }
        byte[] keyBytes = key.getEncoded();
        if (keyBytes == null) {
            throw new InvalidKeyException("Key has no encoding.");
        }
        try {
            return newKey(keyBytes);
        } finally {
            // The encoding is wiped after use, whether newKey succeeds or throws.
            SecureWipe.INSTANCE.wipe(keyBytes);
        }
    }

    private SecretKey newKey(byte[] keyBytes) throws InvalidKeyException {
        // The bytes are checked before any module key is built from them.
        validateKey(keyBytes);
        com.rsa.crypto.SecretKey key = module != null
                ? module.getKeyBuilder().newSecretKey(keyBytes, 0, keyBytes.length, algorithmName)
                : CipherFactory.createSecretKey(algorithmName, keyBytes, 0, keyBytes.length, context,
                        deviceTypes);
        return new BaseSecretKey(key);
    }
}
