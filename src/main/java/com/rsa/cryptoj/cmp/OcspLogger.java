package com.rsa.cryptoj.cmp;

import java.util.logging.Logger;

/** Traces OCSP and CRL retrieval to the java.util.logging logger named by com.rsa.crypto.logger, when set. */
final class OcspLogger {

    static boolean isEnabled() {
        return SystemSettings.getLogger() != null;
    }

    void log(final String message) {
        // Callers check isEnabled first, because Logger.getLogger rejects a null name.
        Logger.getLogger(SystemSettings.getLogger()).info(message);
    }
}
