/*
 * Implements the JCE CipherSpi over a module symmetric cipher, with subclasses supplying the
 * module transformation and turning JCE specs into module parameters. The first init creates the
 * cipher, either from the given module or through CipherFactory over the device list, and later
 * inits reuse that cipher and module. Each init turns the key into a KeyHandle and clears it once
 * the module holds the key. update and doFinal copy the input when it overlaps the output. A final
 * result too large for the caller's buffer is held and returned by the next doFinal. Wrap and
 * unwrap run whole key encodings through doFinal and wipe them afterwards.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the symmetric cipher engines: adapts the JCE calls onto a module cipher, which the
 * subclasses create and feed with parameters.
 */
public abstract class SymmetricCipherEngine extends CipherSpi {

    protected final String algorithmName;
    protected final FipsContext config;
    protected final List<DeviceType> variant;
    /** The module the cipher comes from; null until a cipher is made from the device list. */
    protected CryptoModule module;
    protected Cipher cipher;
    /** The module mode of the last init: 1 encrypts or wraps, 2 decrypts or unwraps. */
    protected int cipherMode;
    /** Final output that did not fit the caller's buffer, kept for the retry. */
    private byte[] pendingFinal;

    protected SymmetricCipherEngine(String algorithmName, FipsContext config, List<DeviceType> variant,
            CryptoModule module) {
        this.algorithmName = algorithmName;
        this.config = config;
        this.variant = variant;
        this.module = module;
    }

    /** The module transformation of the current mode and padding. */
    protected abstract String getTransformation();

    /** The module parameters for an init with the given spec, or null if none are needed. */
    protected abstract AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException;

    /** Accepts only a key of this cipher's algorithm. */
    protected void checkKey(Key key) throws InvalidKeyException {
        // The check ignores case, so a key named "aes" passes an engine named "AES"; a null key
        // fails.
        if (key == null || !algorithmName.equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException("Invalid key.");
        }
    }

    @Override
    public abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;

    @Override
    public abstract void engineSetPadding(String padding) throws NoSuchPaddingException;

    /** Maps a JCE opmode to the module's: encrypt and wrap to 1, decrypt and unwrap to 2. */
    int convertOpmode(int opmode) {
        // Any other opmode, including an unknown value, maps to 2.
        return opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE ? 1 : 2;
    }

    protected KeyHandle toKeyHandle(Key key) {
        return KeyHandle.fromKeyWithModule(key, key.getAlgorithm(), config, variant, module);
    }

    /** Wipes the cipher state. */
    void reset() {
        dropPendingFinal();
        // SecureWipe ignores a null cipher and otherwise calls its clearSensitiveData; the cipher
        // object remains and is reused by the next init.
        SecureWipe.INSTANCE.wipe(cipher);
    }

    /** Wipes and forgets a final output kept for a retry. */
    private void dropPendingFinal() {
        SecureWipe.INSTANCE.wipe(pendingFinal);
        pendingFinal = null;
    }

    /** Wipes the sensitive data of this engine. */
    public void clear() {
        reset();
    }

    @Override
    public byte[] engineGetIV() {
        // Null before the first init, and whenever the module parameters are not AlgInputParams or
        // carry no "iv"; the IV is cloned for the caller.
        AlgorithmParams params = cipher == null ? null : cipher.getAlgorithmParams();
        if (!(params instanceof AlgInputParams)) {
            return null;
        }
        byte[] iv = (byte[]) ((AlgInputParams) params).get("iv");
        return iv == null ? null : iv.clone();
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    public int engineGetOutputSize(int inputLen) {
        // Before init, the input length is returned unchanged.
        return cipher == null ? inputLen : cipher.getOutputSize(inputLen);
    }

    @Override
    public int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] encoded = key == null ? null : key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Invalid key.");
        }
        // Wiping zeroes the bytes but keeps the length, so a 16-byte key still reports 128 bits.
        SecureWipe.INSTANCE.wipe(encoded);
        return encoded.length * 8;
    }

    @Override
    public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // This form declares no parameter exception, so a parameter error is reported as
            // InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A reset spec wipes and returns before the key is checked, so the key and opmode can be
        // anything.
        if (params instanceof ResetParameterSpec) {
            reset();
            return;
        }
        checkKey(key);
        // A result held from the previous operation must not be returned after re-init.
        dropPendingFinal();
        cipherMode = convertOpmode(opmode);
        if (cipher == null) {
            // CipherFactory reports the module it picked through this one-element array, and that
            // module then serves later inits and toKeyHandle.
            CryptoModule[] cm = {module};
            cipher = module != null ? module.newSymmetricCipher(getTransformation())
                    : CipherFactory.newSymmetricCipher(getTransformation(), config, variant, cm);
            module = cm[0];
        }
        // The same wrapped random feeds both parameter creation and the module init.
        com.rsa.crypto.SecureRandom rand = JavaSecureRandomAdapter.wrap(random, config);
        AlgInputParams inputParams = createInputParams(key, params, rand);
        KeyHandle handle = toKeyHandle(key);
        try {
            cipher.init(cipherMode, handle.getSecretKey(), inputParams, rand);
        } catch (com.rsa.crypto.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        } finally {
            // Runs after success and after every failure, once the module has had the key.
            handle.clearIfOwned();
        }
    }

    @Override
    public byte[] engineUpdate(byte[] in, int offset, int length) {
        // Sized by the module's estimate, clamped at 0 if negative, then trimmed: an estimate of
        // 32 with 16 bytes produced returns a 16-byte copy.
        byte[] out = new byte[Math.max(cipher.getOutputSize(length), 0)];
        int n = cipher.update(in, offset, length, out, 0);
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    @Override
    public int engineUpdate(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws ShortBufferException {
        if (overlaps(in, offset, length, out, outOffset)) {
            // The copy starts at 0 in a new array, so the recursive call cannot overlap again.
            return engineUpdate(Arrays.copyOfRange(in, offset, offset + length), 0, length, out, outOffset);
        }
        try {
            return cipher.update(in, offset, length, out, outOffset);
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            // The module's update fails only on an output buffer too short for the blocks it completes.
            throw new ShortBufferException(e.getMessage());
        }
    }

    /** True when the output starts inside the input not yet read: update and doFinal must be copy-safe. */
    private static boolean overlaps(byte[] in, int offset, int length, byte[] out, int outOffset) {
        // With in == out, offset 0 and length 32, an outOffset of 16 overlaps, while 0 or 32 does
        // not count as overlapping.
        return in == out && outOffset > offset && outOffset < offset + length;
    }

    @Override
    public byte[] engineDoFinal(byte[] in, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        // A result held from a failed call goes out first, and this retry's input is not fed to
        // the cipher again because the held bytes already cover the earlier input.
        if (pendingFinal != null) {
            byte[] pending = pendingFinal;
            pendingFinal = null;
            return pending;
        }
        int size = cipher.getOutputSize(length);
        // A negative estimate is how the module signals an input length it cannot finish.
        if (size < 0) {
            throw new IllegalBlockSizeException("Invalid input data length.");
        }
        byte[] out = new byte[size];
        int n = doFinal(in, offset, length, out, 0);
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    @Override
    public int engineDoFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (pendingFinal != null) {
            // If the buffer is still too short, the result stays held for another retry.
            if (out.length - outOffset < pendingFinal.length) {
                throw new ShortBufferException("Output buffer too short.");
            }
            int n = pendingFinal.length;
            System.arraycopy(pendingFinal, 0, out, outOffset, n);
            dropPendingFinal();
            return n;
        }
        if (overlaps(in, offset, length, out, outOffset)) {
            return engineDoFinal(Arrays.copyOfRange(in, offset, offset + length), 0, length, out, outOffset);
        }
        int size = cipher.getOutputSize(length);
        if (size < 0) {
            throw new IllegalBlockSizeException("Invalid input data length.");
        }
        if (out.length - outOffset < size) {
            // The module may need the full estimate; produce into a temporary buffer first.
            byte[] tmp = engineDoFinal(in, offset, length);
            if (out.length - outOffset < tmp.length) {
                pendingFinal = tmp;
                throw new ShortBufferException("Output buffer too short.");
            }
            System.arraycopy(tmp, 0, out, outOffset, tmp.length);
            return tmp.length;
        }
        return doFinal(in, offset, length, out, outOffset);
    }

    private int doFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws IllegalBlockSizeException, BadPaddingException {
        try {
            // A null input finishes with only the data the cipher has buffered.
            return in == null ? cipher.doFinal(out, outOffset)
                    : cipher.doFinal(in, offset, length, out, outOffset);
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (com.rsa.crypto.BadPaddingException e) {
            // The AEAD modes have no padding: their only such failure is a tag mismatch.
            throw getTransformation().matches(".*(GCM|CCM|Poly1305).*") ? new AEADBadTagException(e.getMessage())
                    : new BadPaddingException(e.getMessage());
        }
    }

    @Override
    public byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded = key == null ? null : key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Encoded key data is null.");
        }
        try {
            // The key encoding is encrypted as ordinary input, so the engine must have been
            // initialized in wrap or encrypt mode.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            // engineWrap cannot throw BadPaddingException, so padding failures become
            // IllegalBlockSizeException.
            throw new IllegalBlockSizeException("The padding is invalid: " + e.getMessage());
        } finally {
            SecureWipe.INSTANCE.wipe(encoded);
        }
    }

    @Override
    public Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // A null or empty wrapped key is refused before the cipher is used.
        if (wrappedKey == null || wrappedKey.length == 0) {
            throw new InvalidKeyException("Wrapped key is null.");
        }
        byte[] encoded = null;
        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            if (keyType == javax.crypto.Cipher.SECRET_KEY) {
                SecretKeySpec spec = new SecretKeySpec(encoded, algorithm);
                try {
                    // A secret key goes through the provider's SecretKeyFactory; if that factory
                    // lacks the algorithm or refuses the spec, the plain SecretKeySpec is
                    // returned.
                    return SecretKeyFactory.getInstance(algorithm,
                            ProviderFactory.getProvider(config, variant)).generateSecret(spec);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    return spec;
                }
            }
            KeyFactory factory = KeyFactory.getInstance(algorithm, ProviderFactory.getProvider(config, variant));
            // PUBLIC_KEY is decoded as X.509 SubjectPublicKeyInfo, and any other type is taken as
            // PKCS#8.
            return keyType == javax.crypto.Cipher.PUBLIC_KEY
                    ? factory.generatePublic(new X509EncodedKeySpec(encoded))
                    : factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } finally {
            // Wipes the decrypted encoding on every path. SecretKeySpec keeps its own copy, so a
            // returned spec is unaffected, and the null left by an early failure is ignored.
            SecureWipe.INSTANCE.wipe(encoded);
        }
    }
}
