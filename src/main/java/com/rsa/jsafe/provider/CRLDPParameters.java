package com.rsa.jsafe.provider;

import java.net.URI;

/** Settings for revocation checking with CRLs fetched from the certificates' CRL distribution points. */
public class CRLDPParameters {

    private final CacheInterface cache;
    private final boolean ignoreDownloadFailures;
    private final URI proxyServer;

    /**
     * @param cache optional cache of downloaded CRLs, keyed by distribution point
     * @param ignoreDownloadFailures whether a CRL that cannot be downloaded leaves the status undecided rather than
     *        failing the check
     * @param proxyServer optional HTTP proxy
     */
    public CRLDPParameters(CacheInterface cache, boolean ignoreDownloadFailures, URI proxyServer) {
        this.cache = cache;
        this.ignoreDownloadFailures = ignoreDownloadFailures;
        this.proxyServer = proxyServer;
    }

    public CacheInterface getCache() {
        return cache;
    }

    public boolean isIgnoreDownloadFailures() {
        return ignoreDownloadFailures;
    }

    public URI getProxyServer() {
        return proxyServer;
    }
}
