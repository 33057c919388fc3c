package com.rsa.cryptoj.cmp;

import java.nio.charset.StandardCharsets;

/** The digest name stored with generated parameters. */
final class DigestParamUtils {
    private DigestParamUtils() {
    }

    /** The stored name, or defaultName when none is stored. */
    static String create(byte[] name, String defaultName) {
        // An empty name counts as absent. Stored bytes are read as US-ASCII.
        return name == null || name.length == 0 ? defaultName : new String(name, StandardCharsets.US_ASCII);
    }
}
