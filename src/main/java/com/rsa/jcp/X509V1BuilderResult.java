package com.rsa.jcp;

import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;

/** A built X.509 v1 path with its trust anchor and the target's public key (no policy tree). */
public class X509V1BuilderResult extends PKIXCertPathBuilderResult {

    public X509V1BuilderResult(CertPath certPath, TrustAnchor trustAnchor, PublicKey subjectPublicKey) {
        // The policy tree is null because v1 certificates carry no extensions, so they have no
        // policies.
        super(certPath, trustAnchor, null, subjectPublicKey);
    }
}
