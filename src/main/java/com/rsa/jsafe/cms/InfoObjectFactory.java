package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cmp.AlgorithmId;

import java.util.Locale;

/**
 * Algorithm look-ups for the CMS info objects.
 */
public final class InfoObjectFactory {

    private InfoObjectFactory() {
    }

    /**
     * The digest a key-transport algorithm names after "with" ("RSA/ECB/OAEPWithSHA256AndMGF1Padding",
     * "RSA-KEM-KWS/AES-KW/SSKDFwithSHA256"), or null.
     */
    public static AlgorithmId getDigestAlgoForKeyTransportAlgo(final String algorithm) {
        // The fixed locale keeps the upper-casing, and so the match on WITH, independent of the
        // default locale.
        final String u = algorithm.toUpperCase(Locale.ENGLISH);
        final int with = u.lastIndexOf("WITH");
        if (with < 0) {
            return null;
        }
        // Searching from WITH skips any AND before it; without an AND the digest runs to the end,
        // e.g. SHA256 in both examples.
        final int and = u.indexOf("AND", with);
        return AlgorithmId.forName(u.substring(with + 4, and < 0 ? u.length() : and));
    }
}
