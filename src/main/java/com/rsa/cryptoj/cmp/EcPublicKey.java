/*
 * Gives a module public key the EC name in the JSAFE API. The second constructor fixes the name to
 * "EC" and stores the given module key in the inherited publicKey field.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/** EC public key of the JSAFE API. */
public final class EcPublicKey extends JSAFE_PublicKey {
    private static final long serialVersionUID = 1L;

    EcPublicKey(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    EcPublicKey(CryptoModule module, PublicKey key) {
        super(module, "EC");
        publicKey = key;
    }
}
