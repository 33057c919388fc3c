package com.rsa.cryptoj.cmp;

import java.util.Arrays;

/**
 * A cache key made of a context and an encoding: equal when the context is the same object and
 * the bytes are equal.
 */
public final class CacheKey {

    private final FipsContext context;
    private final byte[] encoding;
    private final int hash;

    public CacheKey(final FipsContext context, final byte[] encoding) {
        this.context = context;
        this.encoding = encoding;
        // The hash is fixed here, so the encoding array must not change while the key is in a map.
        // The identity hash matches the identity comparison in equals.
        this.hash = System.identityHashCode(context) * 31 + Arrays.hashCode(encoding);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof CacheKey && ((CacheKey) obj).context == context
                && Arrays.equals(((CacheKey) obj).encoding, encoding);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
