/*
 * Gives a module private key the EC name in the JSAFE API. The second constructor passes an
 * existing key up under the fixed name "EC".
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

/** EC private key of the JSAFE API. */
public final class EcPrivateKey extends PrivateKeyBase {
    private static final long serialVersionUID = 1L;

    EcPrivateKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    EcPrivateKey(CryptoModule module, PrivateKey key) {
        super(module, "EC", key);
    }
}
