package com.rsa.cryptoj.cmp;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Common superclass for certificate path builders.
 * 
 * The candidate certificate path is built from the target certificate.
 * 
 */
abstract class AbstractCertPathBuilder extends CertPathBuilderSpi {

    final FipsContext config;
    
    /** Path validator used to validate candidate paths. */
    DefaultPathValidator validator;

    /**
     * Factory for building <code>X509Certificate</code> paths.
     */
    final X509CertFactory certFactory;

    /**
     * Contains the stated reason for the last built path to be deemed invalid.
     */
    String lastError;

    /** The error message if a path cannot be built successfully. */
    static final String ERROR_NO_VALIDATED_PATH = "Could not build a validated path.";

    /**
     * The error message when a specified target fails to meet its target
     * constraints.
     */
    static final String ERROR_NO_TARGET = "Could not find a target certificate.";
    
    /**
     * The same device types are passed to the certificate factory and to the validators that
     * subclasses create.
     */
    List<DeviceType> deviceTypes;

    /**
     * Constructor.
     * 
     * @param config configuration for the builder.
     * @param deviceTypes list of device types for the builder to run on
     */
    AbstractCertPathBuilder(FipsContext config, List<DeviceType> deviceTypes) {
        this.config = config;
        this.deviceTypes = deviceTypes;
        this.certFactory = new X509CertFactory(config, deviceTypes);
    }

    /**
     * Check if the target certificate is a trust anchor, and if so, return a
     * certificate path consisting solely of that target certificate.
     * 
     * @return a result containing the matching trust anchor if the target
     *         certificate is a trust anchor.
     */
    protected abstract CertPathBuilderResult findDirectTarget();

    /**
     * Build a collection of candidate targets with which to begin path building.
     * 
     * @param selector selection criteria for the target.
     * @param certStores CertStores to search for certificates.
     * @throws InvalidAlgorithmParameterException if the <code>selector</code> is
     *             not an instance of {@link X509CertSelector} or if a
     *             <code>CertStoreException</code> occurs while reading cert
     *             stores.
     * @return A list of certificates matching the criteria in the selector
     */
    protected List<X509Certificate> getCertificates(CertSelector selector,
                                                    List<CertStore> certStores)
            throws InvalidAlgorithmParameterException {
        // Only X509CertSelector is accepted, and the store results are cast to X509Certificate.
        if (!(selector instanceof X509CertSelector)) {
            throw new InvalidAlgorithmParameterException("Target cert "
                    + "constraints must be X509CertSelector");
        }
        List<X509Certificate> targets = new ArrayList<X509Certificate>();

        try {
            // Matches from all stores are concatenated in store order. Duplicates across stores
            // are kept.
            for (CertStore store : certStores) {
                targets.addAll((Collection<? extends X509Certificate>) store.getCertificates(selector));
            }
        } catch (CertStoreException e) {
            // A failure in any single store aborts the whole search.
            throw new InvalidAlgorithmParameterException("Error reading "
                    + "cert store.");
        }

        return targets;
    }

    /**
     * Build a certificate path from a target certificate to a trust anchor.
     * 
     * Also, verify that the built path meets the specified path constraints.
     * 
     * @param targetCert the target certificate from which to begin the path
     *            heuristic.
     * @param anchors the list of anchors for the path.
     * @return a path validated with respect to the specified anchors.
     * @throws InvalidAlgorithmParameterException
     */
    protected CertPathBuilderResult buildFromTarget(X509Certificate targetCert,
                                                    Set<TrustAnchor> anchors)
            throws InvalidAlgorithmParameterException {
        List<X509Certificate> certPath = new ArrayList<X509Certificate>();
        // The path is ordered with the target first, and each later entry is the issuer of the one
        // before it. The trust anchor is never added to the list.
        certPath.add(targetCert);
        return buildRecursive(certPath, targetCert, anchors);
    }

    /**
     * Recursive build method for generating a certificate path.
     * 
     * @param certPath the partial certificate path thus far.
     * @param targetCert the current issuer candidate.
     * @param anchors the input anchor set.
     * @return the validation result of the built path.
     * @throws InvalidAlgorithmParameterException
     */
    protected CertPathBuilderResult buildRecursive(List<X509Certificate> certPath,
                                                   X509Certificate targetCert,
                                                   Set<TrustAnchor> anchors)
            throws InvalidAlgorithmParameterException {
        // Search anchors for a match for the target
        Set<TrustAnchor> selectedAnchors = AnchorMatcher.findAnchors(targetCert, anchors);
        // Once an anchor matches, no issuer candidates are tried for this certificate, even if
        // validation fails. The caller then backtracks.
        if (!selectedAnchors.isEmpty()) {
            // Matching anchors found; validate the path against them.
            CertPathBuilderResult result = validatePath(certPath, selectedAnchors);
            if (result != null) {
                return result;
            }
        } else {
            // No matching anchor; try all possible CA's as targets.
            List<X509Certificate> candidates = getIssuerCandidates(targetCert);
            for (X509Certificate candidate : candidates) {
                // certPath is a single list shared across the recursion. The candidate is appended
                // before recursing and removed on failure, so the caller's path is restored.
                certPath.add(candidate);
                CertPathBuilderResult result =
                    buildRecursive(certPath, candidate, anchors);
                if (result != null) {
                    return result;
                }
                // Path invalid; remove candidate and try next one.
                certPath.remove(candidate);
            }
        }
        // null means no valid path was found from this certificate.
        return null;
    }

    /**
     * Validate the input certificate path with respect to the input anchor
     * set.
     * 
     * @param certPath the path to be validated.
     * @param selectedAnchors the anchor set against which to validate the path.
     * @return a CertPathBuilderResult for the validated path, or
     *         <code>null</code> if validation failed.
     */
    protected abstract CertPathBuilderResult validatePath(List<X509Certificate> certPath,
                                                          Set<TrustAnchor> selectedAnchors);

    /**
     * Find candidate issuer certificates for a certificate.
     * 
     * @param targetCert the target to work with.
     * @return A list of candidate CA certificates to sign the target.
     * @throws InvalidAlgorithmParameterException
     */
    protected abstract List<X509Certificate> getIssuerCandidates(X509Certificate targetCert)
            throws InvalidAlgorithmParameterException;
}
