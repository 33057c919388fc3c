package com.rsa.cryptoj.cmp;

/** Splits algorithm paths such as "AES/CBC/PKCS5Padding" into their elements. */
public final class TokenParser {
    private TokenParser() {
    }

    public static String[] splitPath(String path) {
        // A limit of -1 keeps trailing empty elements, so "AES//" gives three elements, not one.
        return path.split("/", -1);
    }
}
