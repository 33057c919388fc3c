/*
 * Adapts AES key wrap, as the RFC 3394 and RFC 5649 variants, to the JCE cipher SPI. The
 * constructor builds the key-wrap cipher through CipherFactory and records its module. Mode and
 * padding calls are ignored. The IV is empty and the block size is zero. Initialisation takes no
 * parameters: the key is checked, converted to a key handle and passed to the cipher with null
 * parameters. Update only feeds the cipher and returns nothing.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * This abstract class is the super class for all KeyWrapEngine Adapter classes.
 *
 */
public abstract class KeyWrapEngine extends SymmetricCipherEngine {

    private static final String INVALID_USE_MSG = "Invalid use";

    public KeyWrapEngine(String algorithmName, FipsContext variantConfig, List<DeviceType> d) {
        super(algorithmName, variantConfig, d, null);
        CryptoModule[] cm = new CryptoModule[1];
        cipher = CipherFactory.newKeyWrapCipher(getTransformation(), config, variant, cm);
        module = cm[0];
    }

    @Override
    public void engineSetPadding(String p) throws NoSuchPaddingException {
        // noop.
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // noop
    }

    @Override
    public byte[] engineGetIV() {
        // Key wrap exposes no IV, so an empty array is returned rather than null.
        return new byte[0];
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    public void engineInit(int mode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // The key must pass checkKey before the operation mode is converted and stored.
        checkKey(key);
        this.cipherMode = convertOpmode(mode);
        KeyHandle p = toKeyHandle(key);
        com.rsa.crypto.SecureRandom rand = JavaSecureRandomAdapter.wrap(random,
                config);
        try {
            // The cipher receives no input parameters, matching createInputParams returning null.
            cipher.init(cipherMode, p.getSecretKey(), null, rand);
        } catch (com.rsa.crypto.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            // Runs on success and on failure, so clearIfOwned is always called on the key handle,
            // even when init throws.
            p.clearIfOwned();
        }
    }

    @Override
    public void engineInit(int mode, Key key, AlgorithmParameterSpec params,
                           SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // A ResetParameterSpec only resets the engine and does not initialise it with the key; any
        // other non-null spec is refused.
        if (params instanceof ResetParameterSpec) {
            this.reset();
        } else if (params != null) {
            throw new InvalidAlgorithmParameterException(INVALID_USE_MSG);
        } else {
            this.engineInit(mode, key, random);
        }
    }

    @Override
    public void engineInit(int mode, Key key, AlgorithmParameters params,
                           SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        if (params == null) {
            this.engineInit(mode, key, random);
        } else {
            throw new InvalidAlgorithmParameterException(INVALID_USE_MSG);
        }
    }

    @Override
    public byte[] engineUpdate(byte[] in, int offset, int length) {
        // The input goes to the cipher with a zero-length output array. null is returned, so no
        // wrapped output comes from update.
        cipher.update(in, offset, length, new byte[0], 0);
        return null;
    }

    @Override
    protected String getTransformation() {
        return algorithmName;
    }

    @Override
    protected AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
                                     com.rsa.crypto.SecureRandom random) throws InvalidAlgorithmParameterException {
        return null; // no algInputParams in key wrap
    }

    @Override
    protected void checkKey(Key key) throws InvalidKeyException {
        // Only keys whose algorithm is "AES", in any case, are accepted; a null key is refused.
        if (key != null && "AES".equalsIgnoreCase(key.getAlgorithm())) {
            return;
        }
        throw new InvalidKeyException("Invalid key.");
    }

    /**
     * Both subclasses differ only in the algorithm name passed to CipherFactory.
     */
    public static class AesKeyWrapRfc5649Cipher extends KeyWrapEngine {
        public AesKeyWrapRfc5649Cipher(FipsContext config, List<DeviceType> d) {
            super("AESKeyWrapRFC5649", config, d);
        }
    }

    public static class AesKeyWrapRfc3394Cipher extends KeyWrapEngine {
        public AesKeyWrapRfc3394Cipher(FipsContext config, List<DeviceType> d) {
            super("AESKeyWrapRFC3394", config, d);
        }
    }
}
