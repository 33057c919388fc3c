package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cmp.KeyExtensions;

import java.util.Arrays;
import javax.crypto.SecretKey;

/** Clears secret material once it is no longer needed; null arguments are ignored. */
public final class SensitiveData {

    private SensitiveData() {
    }

    public static void clear(byte[] data) {
        if (data != null) {
            // Overwrites in place, so every holder of the array sees zeros.
            Arrays.fill(data, (byte) 0);
        }
    }

    /** Clears the key material held by one of the provider's own keys; other keys are left as they are. */
    public static void clear(SecretKey key) {
        // A key of another provider is not a KeyExtensions and is left intact.
        if (key instanceof KeyExtensions) {
            ((KeyExtensions) key).clearSensitiveData();
        }
    }
}
