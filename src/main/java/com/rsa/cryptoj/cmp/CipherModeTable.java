/*
 * Looks up a cipher/mode/padding name. The first part is upper-cased in English and matched
 * against a fixed table, which gives the provider algorithm and the default key size. The mode and
 * padding parts come back exactly as written. Every lookup splits the name again and rejects with
 * NoSuchAlgorithmException anything that is not exactly three slash-separated parts.
 */
package com.rsa.cryptoj.cmp;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Splits the key store's PBES2 cipher names ("DES_EDE/CBC/PKCS5PADDING") into the cipher
 * algorithm, its default key size in bits, the mode and the padding.
 */
public final class CipherModeTable {

    /**
     * Rows hold the upper-case cipher part, the algorithm name and the default key bits as text;
     * "aes192/CBC/NoPadding" finds the row that gives AES and 192.
     */
    private static final String[][] TABLE = {{"DES_EDE", "DESede", "192"}, {"DES", "DES", "64"},
        {"AES128", "AES", "128"}, {"AES192", "AES", "192"}, {"AES256", "AES", "256"}};

    private CipherModeTable() {
    }

    public static String getAlgorithm(final String name) throws NoSuchAlgorithmException {
        return row(name)[1];
    }

    public static int getDefaultKeySize(final String name) throws NoSuchAlgorithmException {
        return Integer.parseInt(row(name)[2]);
    }

    public static String getMode(final String name) throws NoSuchAlgorithmException {
        return part(name, 1);
    }

    public static String getPadding(final String name) throws NoSuchAlgorithmException {
        return part(name, 2);
    }

    private static String[] row(final String name) throws NoSuchAlgorithmException {
        final String cipher = part(name, 0).toUpperCase(Locale.ENGLISH);
        for (final String[] row : TABLE) {
            if (row[0].equals(cipher)) {
                return row;
            }
        }
        throw new NoSuchAlgorithmException("Unknown cipher " + name);
    }

    private static String part(final String name, final int index) throws NoSuchAlgorithmException {
        // String.split drops trailing empty parts, so "DES/CBC/" yields two parts and is rejected
        // just like "DES" alone.
        final String[] parts = name.split("/");
        if (parts.length != 3) {
            throw new NoSuchAlgorithmException("Not a cipher/mode/padding name: " + name);
        }
        return parts[index];
    }
}
