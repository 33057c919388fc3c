/*
 * Builds certificate paths for X.509 v1 certificates on top of the depth-first search inherited
 * from AbstractCertPathBuilder. engineBuild stores the parameters in a field and creates a fresh
 * validator, and findDirectTarget, validatePath and getIssuerCandidates all read these, so
 * engineBuild must run first. It checks whether a trust anchor itself meets the target
 * constraints, then gathers matching targets from the cert stores and tries each one. The
 * recursion asks getIssuerCandidates for issuers and calls validatePath once a certificate matches
 * an anchor. The message of a failed validation is kept in lastError and reported if no target
 * yields a path.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jcp.X509V1BuilderParameters;
import com.rsa.jcp.X509V1BuilderResult;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jcp.X509V1ValidatorResult;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builds X509v1 paths.
 * 
 */
public class X509V1PathBuilder extends AbstractCertPathBuilder {
    /**
     * Constructor.
     * 
     * @param config configuration for this builder
     * @param deviceTypes list of device types for this builder to run on
     */
    public X509V1PathBuilder(FipsContext config,
                             List<DeviceType> deviceTypes) {
        super(config, deviceTypes);
    }

    /** Parameter set for the builder. */
    private X509V1BuilderParameters params;

    /* (non-Javadoc)
     * @see java.security.cert.CertPathBuilderSpi#engineBuild(java.security.cert.CertPathParameters)
     */
    @Override
    public CertPathBuilderResult engineBuild(CertPathParameters params)
            throws CertPathBuilderException, InvalidAlgorithmParameterException {
        if (!(params instanceof X509V1BuilderParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be "
                    + "PKIXBuilderParameters");
        }
        this.params = (X509V1BuilderParameters) params;
        // The validator is created on each build, before any recursion, because the inherited
        // search reaches validatePath, which uses it.
        validator = new DefaultPathValidator(config, deviceTypes);
        // The cast holds because this class's findDirectTarget returns only an X509V1BuilderResult
        // or null.
        X509V1BuilderResult result = 
            (X509V1BuilderResult) findDirectTarget();
        if (result != null) {
            return result;
        }
        List<X509Certificate> targets = getCertificates(
                this.params.getTargetCertConstraints(),
                this.params.getCertStores());
        if (targets.isEmpty()) {
            throw new InvalidAlgorithmParameterException(ERROR_NO_TARGET);
        }
        // Targets are tried in the order the cert stores returned them, and the first validated
        // path wins; a null result means every branch from that target failed.
        for (X509Certificate target : targets) {
            result = 
                (X509V1BuilderResult)
                    buildFromTarget(target, this.params.getTrustAnchors());
            if (result != null) {
                return result;
            }
        }
        // With no validation failure recorded, for example when no target's chain ever reached a
        // matching anchor, the generic message is reported.
        if (lastError == null) {
            lastError = ERROR_NO_VALIDATED_PATH;
        }
        throw new CertPathBuilderException(lastError);
    }

    @Override
    protected CertPathBuilderResult findDirectTarget() {
        X509CertSelector target = params.getTargetCertConstraints();
        // A path with no certificates is used because an anchor that is itself the target needs no
        // certificates beyond the anchor.
        CertificatePath empty;
        try {
            empty = new CertificatePath(new ArrayList<X509Certificate>());
        } catch (CertificateException e1) {
            return null;
        }

        for (TrustAnchor taToCheck : params.getTrustAnchors()) {
            X509Certificate caCert = taToCheck.getTrustedCert();
            // An anchor with a certificate is matched against the full selector. A name-only
            // anchor matches only when the selector's subject equals the anchor's CA name.
            if (caCert != null) {
                if (target.match(caCert)) {
                    return new X509V1BuilderResult(empty, taToCheck,
                            caCert.getPublicKey());
                }
            } else {
                // Match based on names only if it is not a trusted cert.
                if (target.getSubject() != null
                        && target.getSubject().equals(taToCheck.getCA())) {
                    return new X509V1BuilderResult(empty, taToCheck,
                            taToCheck.getCAPublicKey());
                }
            }
        }
        return null;
    }

    @Override
    protected CertPathBuilderResult validatePath(List<X509Certificate> certPath,
                                                 Set<TrustAnchor> selectedAnchors) {
        try {
            X509V1ValidatorParameters validatorParams =
                new X509V1ValidatorParameters(selectedAnchors);
            validatorParams.setRevocationEnabled(params.isRevocationEnabled());
            for (CertStore cs : params.getCertStores()) {
                validatorParams.addCertStore(cs);
            }
            // certPath runs from the target toward the anchor, in the order buildRecursive
            // appended the certificates.
            CertPath path = certFactory.engineGenerateCertPath(certPath);
            X509V1ValidatorResult result = 
                (X509V1ValidatorResult) validator.validate(path, validatorParams);
            return new X509V1BuilderResult(path, result.getTrustAnchor(),
                    result.getPublicKey());
        } catch (GeneralSecurityException e) {
            // Invalid input/parameters.
            lastError = e.getMessage();
            // Returning null makes buildRecursive remove the last candidate and try the next one.
            return null;
        }
    }

    @Override
    protected List<X509Certificate> getIssuerCandidates(X509Certificate targetCert)
            throws InvalidAlgorithmParameterException {
        X509CertSelector caSelector = new X509CertSelector();
        List<X509Certificate> candidates = new ArrayList<X509Certificate>();
        
        try {
            // A candidate is any stored certificate whose subject equals the target's issuer name;
            // signatures are checked only later, during validation.
            caSelector.setSubject(targetCert.getIssuerX500Principal()
                    .getEncoded());
        } catch (IOException e) {
            throw new Error(); //this shouldn't happen
        }

        for (CertStore cs : params.getCertStores()) {
            try {
                candidates.addAll((Collection<? extends X509Certificate>) cs.getCertificates(caSelector));
            } catch (CertStoreException e) {
                // One failing store stops the search rather than being skipped.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        // List.remove drops only the first occurrence, so the loop removes every copy of the
        // target, for instance one returned by each of two stores; a self-issued target would
        // otherwise be offered as its own issuer.
        while (candidates.contains(targetCert)) {
            candidates.remove(targetCert);
        }
        return candidates;
    }
}
