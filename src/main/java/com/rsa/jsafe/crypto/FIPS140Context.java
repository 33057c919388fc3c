package com.rsa.jsafe.crypto;

import com.rsa.cryptoj.cmp.FipsContext;

/** Public handle on a FIPS 140 mode and role, passed to the JSAFE getInstance methods. */
public final class FIPS140Context {

    private final FipsContext context;

    /**
     * Wraps the context unchanged; getFipsContext returns the same instance.
     */
    public FIPS140Context(FipsContext context) {
        this.context = context;
    }

    public FipsContext getFipsContext() {
        return context;
    }
}
