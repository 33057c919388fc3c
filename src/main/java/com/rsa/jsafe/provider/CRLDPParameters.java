package com.rsa.jsafe.provider;

import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Set;

/**
 * Settings for revocation checking with CRLs fetched from the certificates' CRL distribution points. Passed to the
 * PKIX validators with PKIXParameters.addCertPathChecker; they read the settings and fetch the CRLs themselves, so
 * the checker methods do nothing.
 */
public class CRLDPParameters extends PKIXCertPathChecker {

    private final CacheInterface cache;
    private final boolean ignoreDownloadFailures;
    private final URI proxyServer;

    /**
     * @param cache optional cache of downloaded CRLs, keyed by distribution point URI
     * @param ignoreDownloadFailures whether a certificate whose CRLs cannot be downloaded passes the check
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

    /**
     * Nothing to reset; the validators read the settings and keep their own state.
     */
    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        // Reverse only, so the validator calls init(false) and checks from the trust anchor toward
        // the target.
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // Null claims no extensions, so critical extensions stay unresolved for other checkers.
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) {
    }
}
