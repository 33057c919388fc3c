/*
 * Holds a DH public key for the JSAFE API; the key-taking constructor fixes the algorithm to "DH"
 * and stores the key in the inherited publicKey field.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/** DH public key of the JSAFE API. */
public final class DhPublicKey extends JSAFE_PublicKey {
    private static final long serialVersionUID = 1L;

    DhPublicKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    DhPublicKey(CryptoModule module, PublicKey key) {
        super(module, "DH");
        publicKey = key;
    }
}
