/*
 * Turns a JCA Key into the module's SecretKey and records whether the handle created that key. A
 * BaseSecretKey lends its existing core key, while any other key is rebuilt from its encoding or
 * its password. Callers take getSecretKey and later call clearIfOwned, which wipes only keys built
 * here, so a borrowed key stays usable by its owner.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecretKey;

import java.security.Key;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public final class KeyHandle {

    private final SecretKey secretKey;
    /**
     * True only when a factory method built a new key from copied material.
     */
    private final boolean clearOnClose;

    private KeyHandle(SecretKey secretKey, boolean clearOnClose) {
        this.secretKey = secretKey;
        this.clearOnClose = clearOnClose;
    }

    /**
     * For a borrowed core key this does nothing, so the BaseSecretKey that owns it keeps working.
     */
    public void clearIfOwned() {
        if (clearOnClose) {
            secretKey.clearSensitiveData();
        }
    }

    public SecretKey getSecretKey() {
        return secretKey;
    }

    public static KeyHandle fromKeyWithModule(Key key,
                                              String algorithmName,
                                              FipsContext context,
                                              List<DeviceType> deviceTypes,
                                              CryptoModule expectedModuleOrNull) {
        if (key instanceof BaseSecretKey) {
            return new KeyHandle(((BaseSecretKey) key).getCoreKey(), false);
        }

        byte[] encodedKey = key.getEncoded();
        SecretKey secretKey;
        // A given module builds the key directly; without one, CipherFactory chooses from the
        // context and device types.
        if (expectedModuleOrNull != null) {
            secretKey = expectedModuleOrNull.getKeyBuilder()
                    .newSecretKey(encodedKey, 0, encodedKey.length, algorithmName);
        } else {
            secretKey = CipherFactory.createSecretKey(
                    algorithmName,
                    encodedKey,
                    0,
                    encodedKey.length,
                    context,
                    deviceTypes
            );
        }
        // Once the module key exists, the copied encoding is no longer needed, so it is wiped.
        SecureWipe.INSTANCE.clear(encodedKey);
        return new KeyHandle(secretKey, true);
    }

    public static KeyHandle fromPbeKey(Key key,
                                       FipsContext context,
                                       List<DeviceType> deviceTypes) {
        if (key instanceof BaseSecretKey) {
            return new KeyHandle(((BaseSecretKey) key).getCoreKey(), false);
        }
        char[] password;
        // The password is taken from a PBEKey or PBEKeySpec directly; any other key has its
        // encoded bytes turned into characters.
        if (key instanceof PBEKey) {
            password = ((PBEKey) key).getPassword();
        } else if (key instanceof PBEKeySpec) {
            password = ((PBEKeySpec) key).getPassword();
        } else {
            password = ByteUtils.bytesToChars(key.getEncoded());
        }

        return new KeyHandle(CipherFactory.createPasswordKey(
                password, 0, password.length, context, deviceTypes), true);
    }
}
