package com.rsa.cryptoj.cmp;

import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/** Finds the trust anchors that may have issued a certificate. */
final class AnchorMatcher {

    private AnchorMatcher() {
    }

    /** The anchors, in the given order, whose name is the certificate's issuer. */
    static Set<TrustAnchor> findAnchors(final X509Certificate cert, final Set<TrustAnchor> anchors) {
        final Set<TrustAnchor> found = new LinkedHashSet<>();
        for (final TrustAnchor anchor : anchors) {
            // An anchor with a certificate is matched by that certificate's subject, otherwise by
            // its CA name.
            final X500Principal name = anchor.getTrustedCert() != null
                    ? anchor.getTrustedCert().getSubjectX500Principal() : anchor.getCA();
            // Only names are compared, by X500Principal equality. The LinkedHashSet keeps the
            // anchors' order and drops repeats.
            if (cert.getIssuerX500Principal().equals(name)) {
                found.add(anchor);
            }
        }
        return found;
    }
}
