package com.rsa.cryptoj.cmp;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/** What a revocation check knows of the checked certificate's issuer and of the path's trust anchor. */
final class ValidationParameters {
    private final X509Certificate certificate;
    private final X500Principal name;
    private final PublicKey publicKey;
    private final TrustAnchor trustAnchor;

    /**
     * @param certificate the issuer's certificate, or null for an anchor given by name and key
     * @param name the issuer's name
     * @param publicKey the issuer's public key
     * @param trustAnchor the anchor of the path, or null
     */
    ValidationParameters(final X509Certificate certificate, final X500Principal name, final PublicKey publicKey,
            final TrustAnchor trustAnchor) {
        this.certificate = certificate;
        this.name = name;
        this.publicKey = publicKey;
        this.trustAnchor = trustAnchor;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    X500Principal getName() {
        return name;
    }

    /** The name of the CA that issued the checked certificate. */
    X500Principal getIssuerPrincipal() {
        // This is the same value as getName().
        return name;
    }

    PublicKey getPublicKey() {
        return publicKey;
    }

    TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    /** The certificate trusted when there is no anchor: the issuer's own. */
    X509Certificate getAnchorPublicKey() {
        // This is null when the issuer is given by name and key only.
        return certificate;
    }

    /** Whether the certificate is the issuer's (by certificate, else by name and key). */
    boolean matchesCertificate(final X509Certificate cert) {
        // With no certificate, a match needs both the subject name and the public key to be equal.
        // The name alone is not enough.
        return certificate != null ? certificate.equals(cert)
                : name.equals(cert.getSubjectX500Principal()) && publicKey.equals(cert.getPublicKey());
    }
}
