package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** Opens a session on a PKCS#11 token: the library, the token's label and its pass phrase. */
public class PKCS11SessionParameterSpec implements AlgorithmParameterSpec {

    private final String libraryName;
    private final String tokenLabel;
    private final char[] passPhrase;

    public PKCS11SessionParameterSpec(String libraryName, String tokenLabel, char[] passPhrase) {
        this.libraryName = libraryName;
        this.tokenLabel = tokenLabel;
        // Copied in and out, so clearing the caller's array or a returned one leaves this spec's
        // copy intact. Null stays null.
        this.passPhrase = passPhrase == null ? null : passPhrase.clone();
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public char[] getPassPhrase() {
        return passPhrase == null ? null : passPhrase.clone();
    }
}
