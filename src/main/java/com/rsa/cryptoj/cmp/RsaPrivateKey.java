/*
 * Wraps an RSA private key for the JSAFE API, either as an empty key of a named algorithm on a
 * module or as an existing module key under the name "RSA".
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

/** RSA private key of the JSAFE API. */
public final class RsaPrivateKey extends PrivateKeyBase {
    private static final long serialVersionUID = 1L;

    RsaPrivateKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    RsaPrivateKey(CryptoModule module, PrivateKey key) {
        super(module, "RSA", key);
    }
}
