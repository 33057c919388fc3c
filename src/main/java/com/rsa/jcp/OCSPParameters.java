package com.rsa.jcp;

import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Collection;
import java.util.Set;

/**
 * Base of the ways OCSP revocation checking can be set up. Passed to the PKIX validators with
 * PKIXParameters.addCertPathChecker; they read the settings and run OCSP themselves, so the checker methods do nothing.
 */
public abstract class OCSPParameters extends PKIXCertPathChecker {

    /**
     * Nothing to set up, because the validators read this object's settings instead of running it
     * as a checker.
     */
    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // Null claims no extensions, so this checker never marks a critical extension as resolved.
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) {
    }
}
