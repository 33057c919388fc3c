/*
 * Builds PKIX certification paths for delegated OCSP responders, or in any other
 * DefaultPathValidator mode given to the protected constructor. engineBuild stores the parameters
 * and makes a new validator for each build. It first looks for a target that is itself a trust
 * anchor's certificate. If there is none, it tries each target found in the CertStores in turn.
 * The overrides below supply the search steps: buildRecursive records the partial path,
 * getIssuerCandidates looks up issuers not already in that path, and validatePath checks each
 * candidate path. The reason for the last failure is kept in lastError for the final exception.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds PKIX paths (also those of delegated OCSP responders) from a target chosen in the CertStores to a trust
 * anchor, validating each candidate path with a DefaultPathValidator of the builder's mode.
 */
public class OcspPathBuilder extends AbstractCertPathBuilder {
    private final int mode;
    private PKIXBuilderParameters params;
    /**
     * The field starts as an empty list, so issuer lookups work before any partial path has been
     * recorded.
     */
    private List<X509Certificate> currentPath = Collections.emptyList();

    /** The builder of a delegated OCSP responder's path, whose own certificate OCSP does not check. */
    public OcspPathBuilder(final FipsContext config, final List<DeviceType> deviceTypes) {
        this(config, deviceTypes, DefaultPathValidator.OCSP_RESPONDER);
    }

    /** @param mode a DefaultPathValidator mode */
    protected OcspPathBuilder(final FipsContext config, final List<DeviceType> deviceTypes, final int mode) {
        super(config, deviceTypes);
        this.mode = mode;
    }

    @Override
    public CertPathBuilderResult engineBuild(final CertPathParameters params)
            throws CertPathBuilderException, InvalidAlgorithmParameterException {
        if (!(params instanceof PKIXBuilderParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be PKIXBuilderParameters");
        }
        // The parameters are kept in a field because findDirectTarget, validatePath and
        // getIssuerCandidates all read them.
        this.params = (PKIXBuilderParameters) params;
        // A new validator is made and lastError is reset on each build, so nothing carries over
        // from an earlier call.
        validator = new DefaultPathValidator(config, deviceTypes, mode);
        lastError = null;
        // A target that is an anchor's certificate needs no search, so it is returned before any
        // CertStore lookup.
        CertPathBuilderResult result = findDirectTarget();
        if (result != null) {
            return result;
        }
        final List<X509Certificate> targets = getCertificates(this.params.getTargetCertConstraints(),
                this.params.getCertStores());
        if (targets.isEmpty()) {
            throw new InvalidAlgorithmParameterException(ERROR_NO_TARGET);
        }
        // Targets are tried in the order the stores returned them, and the first one that yields a
        // path wins.
        for (final X509Certificate target : targets) {
            result = buildFromTarget(target, this.params.getTrustAnchors());
            if (result != null) {
                return result;
            }
        }
        // The message reported is the most recent failure recorded while searching, if there was
        // one.
        throw new CertPathBuilderException(lastError != null ? lastError : ERROR_NO_VALIDATED_PATH);
    }

    /** A target that is an anchor's certificate gives an empty path. */
    @Override
    protected CertPathBuilderResult findDirectTarget() {
        for (final TrustAnchor anchor : params.getTrustAnchors()) {
            final X509Certificate cert = anchor.getTrustedCert();
            // This shortcut is skipped when there are no target constraints, so in that case every
            // target comes from the stores.
            if (cert != null && params.getTargetCertConstraints() != null
                    && params.getTargetCertConstraints().match(cert)) {
                try {
                    return new PKIXCertPathBuilderResult(
                            certFactory.engineGenerateCertPath(new ArrayList<X509Certificate>()), anchor, null,
                            cert.getPublicKey());
                } catch (final GeneralSecurityException e) {
                    // If the empty path cannot be built, null is returned and engineBuild goes on
                    // to the store search.
                    return null;
                }
            }
        }
        return null;
    }

    /** Remembers the partial path so that no certificate is used twice in it. */
    @Override
    protected CertPathBuilderResult buildRecursive(final List<X509Certificate> certPath,
            final X509Certificate targetCert, final Set<TrustAnchor> anchors)
            throws InvalidAlgorithmParameterException {
        // The path is recorded before descending, so getIssuerCandidates can leave out
        // certificates already in it.
        currentPath = certPath;
        return super.buildRecursive(certPath, targetCert, anchors);
    }

    @Override
    protected CertPathBuilderResult validatePath(final List<X509Certificate> certPath,
            final Set<TrustAnchor> selectedAnchors) {
        // A negative maximum means there is no limit. The target is not counted, so with a maximum
        // of 1, a 3-certificate path gives 2 > 1 and is rejected.
        if (params.getMaxPathLength() >= 0 && certPath.size() - 1 > params.getMaxPathLength()) {
            lastError = "Path is longer than the maximum path length.";
            return null;
        }
        try {
            // A clone is used so that setting the selected anchors does not change the caller's
            // parameters.
            final PKIXParameters validatorParams = (PKIXParameters) params.clone();
            validatorParams.setTrustAnchors(selectedAnchors);
            final CertPath path = certFactory.engineGenerateCertPath(certPath);
            final PKIXCertPathValidatorResult result =
                    (PKIXCertPathValidatorResult) validator.validate(path, validatorParams);
            return new PKIXCertPathBuilderResult(path, result.getTrustAnchor(), result.getPolicyTree(),
                    result.getPublicKey());
        } catch (final GeneralSecurityException e) {
            // The failure is recorded and null is returned, so the search can go on to other
            // candidates.
            lastError = e.getMessage();
            return null;
        }
    }

    @Override
    protected List<X509Certificate> getIssuerCandidates(final X509Certificate targetCert)
            throws InvalidAlgorithmParameterException {
        final X509CertSelector selector = new X509CertSelector();
        try {
            // Candidates are certificates whose subject is the target's issuer.
            selector.setSubject(targetCert.getIssuerX500Principal().getEncoded());
        } catch (final IOException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
        final List<X509Certificate> candidates = new ArrayList<>();
        for (final CertStore store : params.getCertStores()) {
            try {
                for (final Certificate c : store.getCertificates(selector)) {
                    // A certificate found in several stores is added only once. Certificates
                    // already in the path are left out, so the path cannot loop.
                    if (!candidates.contains(c) && !currentPath.contains(c)) {
                        candidates.add((X509Certificate) c);
                    }
                }
            } catch (final CertStoreException e) {
                // A failing store ends the whole build instead of being skipped.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        return candidates;
    }
}
