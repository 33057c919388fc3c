/*
 * Base of the JCE Mac services. Each engine wraps one module MAC, made from the given module or
 * from the first available device. engineInit first turns the JCE key and parameters into module
 * forms through two overridable hooks, toKeyHandle and toParams. It then releases the key handle
 * held from the last init and starts the MAC. Updates and the final computation go straight to the
 * module MAC, and clear wipes both the MAC state and the held key.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MAC;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * Base of the Mac services: a module MAC, with the engine methods open to the library's own callers.
 */
public abstract class MacEngine extends MacSpi implements Cloneable {

    protected final FipsContext context;
    protected final List<DeviceType> deviceTypes;
    protected final CryptoModule module;
    private MAC mac;
    private KeyHandle key;

    /** The named module MAC of the given module, or of the first available device when module is null. */
    protected MacEngine(final String alg, final FipsContext context, final List<DeviceType> deviceTypes,
            final CryptoModule module) {
        this.context = context;
        this.deviceTypes = deviceTypes;
        // When no module is given, one is picked here, so the MAC and any key handles below all
        // come from the same module.
        this.module = module != null ? module : ModuleRegistry.getFirstAvailable(context, deviceTypes);
        this.mac = this.module.newMAC(alg);
    }

    /** The module key of a key given to init. */
    protected KeyHandle toKeyHandle(final Key key) throws InvalidKeyException {
        // Besides being a SecretKey, the key must either be a BaseSecretKey or return an encoding.
        if (!(key instanceof SecretKey) || !(key instanceof BaseSecretKey) && key.getEncoded() == null) {
            throw new InvalidKeyException("A secret key with an encoding is required.");
        }
        return KeyHandle.fromKeyWithModule(key, key.getAlgorithm(), context, deviceTypes, module);
    }

    /** The module parameters for an init; this MAC takes none. */
    protected AlgInputParams toParams(final Key key, final AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters are accepted.");
        }
        return null;
    }

    @Override
    public void engineInit(final Key key, final AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key == null) {
            throw new InvalidKeyException("Key is null.");
        }
        // The parameters are converted before the old key is dropped. A parameter error therefore
        // leaves the previous key in place.
        AlgInputParams p = toParams(key, params);
        clearKey();
        this.key = toKeyHandle(key);
        try {
            mac.init(this.key.getSecretKey(), p);
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        } catch (CryptoException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected int engineGetMacLength() {
        return mac.getMacSize();
    }

    @Override
    public void engineUpdate(final byte input) {
        mac.update(new byte[] {input}, 0, 1);
    }

    @Override
    public void engineUpdate(final byte[] input, final int offset, final int len) {
        mac.update(input, offset, len);
    }

    @Override
    public byte[] engineDoFinal() {
        byte[] out = new byte[mac.getMacSize()];
        int n = mac.computeMac(out, 0);
        // The output is trimmed only if computeMac reports fewer bytes than the MAC size.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    @Override
    protected void engineReset() {
        mac.reset();
    }

    private void clearKey() {
        if (key != null) {
            key.clearIfOwned();
            key = null;
        }
    }

    /** Wipes the key and the state. */
    public void clear() {
        mac.clearSensitiveData();
        clearKey();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MacEngine copy = (MacEngine) super.clone();
        // The MAC is cloned so that the copy's updates do not change this engine's state.
        copy.mac = (MAC) mac.clone();
        // The copy holds no key handle, so calling clear on one engine never releases the other's
        // key.
        copy.key = null;
        return copy;
    }
}
