package com.rsa.jcp;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Set;

/** Input for validating a path of X.509 v1 certificates. */
public class X509V1ValidatorParameters extends PKIXParameters {

    public X509V1ValidatorParameters(Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException {
        // PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException.
        super(trustAnchors);
    }
}
