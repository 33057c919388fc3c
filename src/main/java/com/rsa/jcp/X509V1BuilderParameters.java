package com.rsa.jcp;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.Set;

/** Input for building a path of X.509 v1 certificates to a target chosen by an X509CertSelector. */
public class X509V1BuilderParameters extends PKIXBuilderParameters {

    public X509V1BuilderParameters(Set<TrustAnchor> trustAnchors, X509CertSelector targetConstraints)
            throws InvalidAlgorithmParameterException {
        // PKIXBuilderParameters throws InvalidAlgorithmParameterException for an empty anchor set
        // and NullPointerException for a null one.
        super(trustAnchors, targetConstraints);
    }

    @Override
    public X509CertSelector getTargetCertConstraints() {
        // Narrows the return type. A selector later set through setTargetCertConstraints that is
        // not an X509CertSelector makes this cast throw ClassCastException.
        return (X509CertSelector) super.getTargetCertConstraints();
    }
}
