package com.rsa.jsafe.provider;

/**
 * Closes the session a PKCS#11 generator or cipher opened. A cipher then opens a session on the
 * token this spec names; a generator only closes.
 */
public class PKCS11CloseSessionParameterSpec extends PKCS11SessionParameterSpec {

    public PKCS11CloseSessionParameterSpec(String libraryName, String tokenLabel, char[] passPhrase) {
        // Carries the same library, token label and pass phrase as a session-opening spec.
        super(libraryName, tokenLabel, passPhrase);
    }
}
