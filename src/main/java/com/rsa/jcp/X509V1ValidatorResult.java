package com.rsa.jcp;

import java.security.PublicKey;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;

/** The trust anchor and target public key of a validated X.509 v1 path (no policy tree). */
public class X509V1ValidatorResult extends PKIXCertPathValidatorResult {

    public X509V1ValidatorResult(TrustAnchor trustAnchor, PublicKey subjectPublicKey) {
        // The policy tree is null because v1 certificates have no extensions.
        super(trustAnchor, null, subjectPublicKey);
    }
}
