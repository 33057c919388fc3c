/*
 * Wraps a DH private key for the JSAFE API: empty under a given algorithm name, or built from an
 * existing module key with the algorithm fixed to "DH".
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

/** DH private key of the JSAFE API. */
public final class DhPrivateKey extends PrivateKeyBase {
    private static final long serialVersionUID = 1L;

    DhPrivateKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    DhPrivateKey(CryptoModule module, PrivateKey key) {
        super(module, "DH", key);
    }
}
