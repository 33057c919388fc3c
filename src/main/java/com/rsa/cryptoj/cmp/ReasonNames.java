package com.rsa.cryptoj.cmp;

import java.util.Arrays;
import java.util.List;

/** The names of the CRL reason codes (RFC 5280 section 5.3.1), indexed by code. */
final class ReasonNames {
    /**
     * The position is the reason code, so "unused" holds code 7 and removeFromCRL is 8. The list
     * is fixed-size: adding or removing throws.
     */
    private static final List<String> REASONS = Arrays.asList("unspecified", "keyCompromise", "cACompromise",
            "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "unused", "removeFromCRL",
            "privilegeWithdrawn", "aACompromise");

    private ReasonNames() {
    }

    static List<String> getReasons() {
        return REASONS;
    }
}
