/*
 * Adapts the JCA Signature SPI onto a single module signature created at construction. Each init
 * turns the JCA key into a module key, wipes any key this engine decoded on an earlier init, and
 * passes the parameters stored by setParameter, so parameters set before init take part in it.
 * Update, sign and verify go straight to the module. Subclasses can reshape signatures through
 * toOutput and fromInput and can accept specs through toParams. dispose wipes the module signature
 * and any key the engine owns.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Base of the Signature services: a module signature; the library signs and verifies with these objects directly.
 */
public abstract class SignatureEngine extends Signature {

    protected final FipsContext context;
    protected CryptoModule module;
    /**
     * Replaced when a PKCS11SessionParameterSpec moves the engine to a token.
     */
    private com.rsa.crypto.Signature signature;
    /** The module parameters set through setParameter, or null. */
    protected AlgInputParams params;
    /** The module key of the current init. */
    protected com.rsa.crypto.Key key;
    /**
     * True only when the key was decoded from an encoding by this engine, which is the only case
     * where releaseKey wipes it.
     */
    private boolean ownsKey;

    /**
     * The module signature moduleAlg ("SHA256/RSA", ...) of the given module, or of the first available device
     * when module is null; the "...andPKCS11" signatures move to the token a PKCS11SessionParameterSpec opens.
     */
    protected SignatureEngine(final String algorithm, final String moduleAlg, final FipsContext context,
            final List<DeviceType> deviceTypes, final CryptoModule module) {
        super(algorithm);
        this.context = context;
        // With no module given, the first available module for the device types is used.
        this.module = module != null ? module : ModuleRegistry.getFirstAvailable(context, deviceTypes);
        this.signature = this.module.newSignature(moduleAlg);
    }

    /** The module key of a JCA key: the key a provider key holds, else one decoded from its encoding. */
    public static com.rsa.crypto.Key toModuleKey(final Key key, final CryptoModule module)
            throws InvalidKeyException {
        if (key instanceof NativePublicKeyHolder) {
            return ((NativePublicKeyHolder) key).getNativeKey();
        } else if (key instanceof NativePrivateKeyHolder) {
            return ((NativePrivateKeyHolder) key).getNativeKey();
        }
        // A null key ends here with "Key has no encoding".
        byte[] encoded = key == null ? null : key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Key has no encoding.");
        }
        try {
            // Keys typed as PublicKey are decoded as public; every other key goes through the
            // general decode.
            return key instanceof PublicKey ? KeyDecoder.decodePublic(encoded, 0, module)
                    : KeyDecoder.decode(encoded, 0, module);
        } catch (CryptoException e) {
            throw new InvalidKeyException("Unsupported key: " + e.getMessage(), e);
        }
    }

    private void setKey(final Key jcaKey) throws InvalidKeyException {
        // The previous key is released first, so a key decoded on an earlier init is wiped before
        // it is replaced.
        releaseKey();
        key = toModuleKey(jcaKey, module);
        // A provider key's native key still belongs to that JCA key, so this engine must not wipe
        // it.
        ownsKey = !(jcaKey instanceof NativePublicKeyHolder || jcaKey instanceof NativePrivateKeyHolder);
    }

    private void releaseKey() {
        if (ownsKey && key != null) {
            key.clearSensitiveData();
        }
        key = null;
        ownsKey = false;
    }

    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        setKey(publicKey);
        try {
            // A module key of the wrong kind surfaces as ClassCastException and, like module
            // errors, becomes InvalidKeyException.
            signature.initVerify((com.rsa.crypto.PublicKey) key, params);
        } catch (CryptoException | ClassCastException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        // The one-argument form passes a null random to the adapter.
        engineInitSign(privateKey, null);
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey, final SecureRandom random) throws InvalidKeyException {
        setKey(privateKey);
        try {
            signature.initSign((com.rsa.crypto.PrivateKey) key, params, JavaSecureRandomAdapter.wrap(random, context));
        } catch (CryptoException | ClassCastException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
        // A single byte goes through the array path.
        engineUpdate(new byte[] {b}, 0, 1);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
        try {
            signature.update(b, off, len);
        } catch (CryptoException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            return toOutput(signature.sign());
        } catch (CryptoException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
        try {
            return signature.verify(fromInput(sigBytes));
        } catch (CryptoException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    /** The signature as given out, from the module's form; the same by default. */
    protected byte[] toOutput(final byte[] sig) {
        return sig;
    }

    /** The module's form of a signature to verify; the same by default. */
    protected byte[] fromInput(final byte[] sig) throws SignatureException {
        return sig;
    }

    /** The module parameters of a parameter spec; this signature takes none. */
    protected AlgInputParams toParams(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("No parameters are accepted.");
    }

    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // The session specs apply only to algorithms ending in "andPKCS11"; for other algorithms
        // they fall through to toParams, which rejects them by default.
        if (spec instanceof PKCS11CloseSessionParameterSpec && getAlgorithm().endsWith("andPKCS11")) {
            if (((CheckedCryptoModule) module).getDelegate() instanceof com.rsa.crypto.ncm.b) {
                ((com.rsa.crypto.ncm.b) ((CheckedCryptoModule) module).getDelegate()).g();
            }
        } else if (spec instanceof PKCS11SessionParameterSpec && getAlgorithm().endsWith("andPKCS11")) {
            module = Pkcs11KeyUtil.openModule(context, (PKCS11SessionParameterSpec) spec);
            // A new module signature of the same algorithm replaces the old one, so init must
            // follow this spec for the key to reach the token.
            signature = module.newSignature(signature.getAlg());
        } else {
            // If toParams throws, the stored params stay as they were; on success they are applied
            // at once by reInit and kept for later inits.
            params = toParams(spec);
            signature.reInit(params);
        }
    }

    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) {
        throw new InvalidParameterException("Not supported.");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) {
        throw new InvalidParameterException("Not supported.");
    }

    /** Wipes the key and the state. */
    public void dispose() {
        // Wipes both the module state and any key the engine decoded; a provider key is left
        // untouched.
        signature.clearSensitiveData();
        releaseKey();
    }
}
