/*
 * Keeps parsed X509CertImpl objects in one shared LRU cache, keyed by FIPS context plus the exact
 * encoded bytes, so repeated parses of the same certificate in the same context return one
 * instance.
 */
package com.rsa.cryptoj.cmp;

import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.List;

public class CertificateCache
{
    private static final int MAX_CACHE_ENTRY_SIZE = 5242880;
    private static final LruCache CACHE;

    public static X509CertImpl getCached(final FipsContext context, final List<DeviceType> deviceTypes, final ByteBuffer buffer) throws CertificateException {
        final byte[] temp = new byte[buffer.remaining()];
        buffer.get(temp);
        // The bytes are copied out and the position reset to zero. The constructor is handed the
        // copy, so it does not read the buffer again.
        buffer.rewind();
        final CacheKey cacheKey = new CacheKey(context, temp);
        X509CertImpl cert = null;
        // Lookup and insert run under one lock, so two threads with the same bytes cannot both
        // insert.
        synchronized (CertificateCache.CACHE) {
            cert = (X509CertImpl)CertificateCache.CACHE.get(cacheKey);
            if (cert == null) {
                cert = new X509CertImpl(context, deviceTypes, buffer, temp);
                // Encodings of 5 MiB or more are parsed but never stored, so each such call builds
                // a new object.
                if (temp.length < 5242880) {
                    CertificateCache.CACHE.put(cacheKey, cert);
                }
            }
        }
        return cert;
    }

    public static X509CertImpl parse(final ByteBuffer buffer) throws CertificateException {
        return getCached(GlobalFipsContext.getCurrent(), CipherType.DEFAULT_TYPES, buffer);
    }

    static {
        CACHE = new LruCache(500);
    }
}
