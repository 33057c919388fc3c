package com.rsa.jsafe.provider;

import javax.crypto.spec.PBEKeySpec;

/** A PBEKeySpec that names the charset in which the password characters are encoded. */
public class PBEKeySpecWithEncoding extends PBEKeySpec {

    private final String passwordCharsetName;

    public PBEKeySpecWithEncoding(char[] password, byte[] salt, int iterationCount, int keyLength,
            String passwordCharsetName) {
        // PBEKeySpec keeps its own copy of the password, and only the charset name is added here,
        // stored as given.
        super(password, salt, iterationCount, keyLength);
        this.passwordCharsetName = passwordCharsetName;
    }

    public String getPasswordCharsetName() {
        return passwordCharsetName;
    }
}
