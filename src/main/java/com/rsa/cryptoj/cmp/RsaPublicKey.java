/*
 * Wraps an RSA public key for the JSAFE API, either as an empty key of a named algorithm or as an
 * existing module key under the name "RSA".
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/** RSA public key of the JSAFE API. */
public final class RsaPublicKey extends JSAFE_PublicKey {
    private static final long serialVersionUID = 1L;

    RsaPublicKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    RsaPublicKey(CryptoModule module, PublicKey key) {
        super(module, "RSA");
        // The module key goes straight into the inherited field.
        publicKey = key;
    }
}
