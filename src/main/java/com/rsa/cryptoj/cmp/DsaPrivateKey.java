/*
 * Gives a module private key the DSA name in the JSAFE API. The second constructor passes an
 * existing key up under the fixed name "DSA".
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

/** DSA private key of the JSAFE API. */
public final class DsaPrivateKey extends PrivateKeyBase {
    private static final long serialVersionUID = 1L;

    DsaPrivateKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    DsaPrivateKey(CryptoModule module, PrivateKey key) {
        super(module, "DSA", key);
    }
}
