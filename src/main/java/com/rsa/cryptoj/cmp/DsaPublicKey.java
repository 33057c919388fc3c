/*
 * Gives a module public key the DSA name in the JSAFE API. The second constructor fixes the name
 * to "DSA" and stores the given module key in the inherited publicKey field.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/** DSA public key of the JSAFE API. */
public final class DsaPublicKey extends JSAFE_PublicKey {
    private static final long serialVersionUID = 1L;

    DsaPublicKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    DsaPublicKey(CryptoModule module, PublicKey key) {
        super(module, "DSA");
        publicKey = key;
    }
}
