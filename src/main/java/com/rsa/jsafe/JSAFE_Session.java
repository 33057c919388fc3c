package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;

/** An open session on a device; the JSAFE objects created on it use its module. */
public interface JSAFE_Session {

    /**
     * Implementations supply only this method; getModule returns the same module.
     */
    CryptoModule getCryptoModule();

    /**
     * Alias of getCryptoModule, so both names always give the same module.
     */
    default CryptoModule getModule() {
        return getCryptoModule();
    }
}
