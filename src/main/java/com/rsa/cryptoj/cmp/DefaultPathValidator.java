/*
 * Validates an X.509 certificate path, given target first, along RFC 5280 section 6.1. The public
 * validate picks the trust anchors that may have issued the last certificate and runs the private
 * validate once per anchor until one succeeds. That pass walks from the certificate next to the
 * anchor down to the target. It carries the working issuer name and key, the policy tree, the
 * explicit-policy, mapping and inhibit-anyPolicy counters, the path length budget and the
 * collected name constraints from one certificate to the next. Revocation goes through OCSP and
 * CRL distribution point checkers, then the CertStore CRLs.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jcp.X509V1ValidatorResult;
import com.rsa.jsafe.provider.CRLDPParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraintValidatorException;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PKIXNameConstraintValidator;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Validates certificate paths: PKIX (RFC 5280 section 6.1), optionally under the Suite B rules, or, for
 * X509V1ValidatorParameters, X.509 v1 paths (signature, validity, names and revocation only).
 */
public class DefaultPathValidator {
    /** Plain PKIX. */
    public static final int PKIX = 0;
    /** PKIX with the Suite B certificate profile (RFC 5759): P-256/SHA-256 and P-384/SHA-384 only. */
    public static final int SUITE_B = 1;
    /** Suite B for TLS (RFC 6460): also one security level along the path and a signing end-entity key. */
    public static final int SUITE_B_TLS = 2;
    /** PKIX for the path of a delegated OCSP responder: OCSP does not check the responder's own certificate. */
    public static final int OCSP_RESPONDER = 3;

    /**
     * Policy OIDs are compared as dotted strings throughout, so this constant and CERT_POLICIES
     * match getId() and getCriticalExtensionOIDs() directly.
     */
    private static final String ANY_POLICY = AlgorithmId.ANY_POLICY.toString();
    private static final String CERT_POLICIES = "2.5.29.32";
    private static final String P256 = "1.2.840.10045.3.1.7";
    private static final String P384 = "1.3.132.0.34";
    private static final String ECDSA_SHA256 = "1.2.840.10045.4.3.2";
    private static final String ECDSA_SHA384 = "1.2.840.10045.4.3.3";

    private final FipsContext config;
    private final List<DeviceType> deviceTypes;
    /**
     * Only SUITE_B, SUITE_B_TLS and OCSP_RESPONDER are ever tested for, so any other value behaves
     * as PKIX.
     */
    private final int mode;

    public DefaultPathValidator(final FipsContext config, final List<DeviceType> deviceTypes) {
        this(config, deviceTypes, PKIX);
    }

    /** @param mode PKIX, SUITE_B, SUITE_B_TLS or OCSP_RESPONDER */
    public DefaultPathValidator(final FipsContext config, final List<DeviceType> deviceTypes, final int mode) {
        this.config = config;
        this.deviceTypes = deviceTypes;
        this.mode = mode;
    }

    /**
     * Validates the path (target first) against the anchors of the parameters that may have issued its last
     * certificate, trying each in turn.
     *
     * @return an X509V1ValidatorResult for X509V1ValidatorParameters, else a PKIXCertPathValidatorResult
     */
    public CertPathValidatorResult validate(final CertPath certPath, final CertPathParameters params)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        if (!(params instanceof PKIXParameters)) {
            throw new InvalidAlgorithmParameterException("Parameters must be PKIXParameters");
        }
        final PKIXParameters p = (PKIXParameters) params;
        final List<X509Certificate> certs = new ArrayList<>();
        for (final Object c : certPath.getCertificates()) {
            if (!(c instanceof X509Certificate)) {
                throw new InvalidAlgorithmParameterException("Path must hold X.509 certificates");
            }
            certs.add((X509Certificate) c);
        }
        // An empty path has no last certificate to match, so every anchor of the parameters is
        // tried.
        final Set<TrustAnchor> anchors = certs.isEmpty() ? p.getTrustAnchors()
                : AnchorMatcher.findAnchors(certs.get(certs.size() - 1), p.getTrustAnchors());
        if (anchors.isEmpty()) {
            throw new CertPathFailureException("No trust anchor found for the path.");
        }
        // Anchors is non-empty, so by the throw below each anchor has either returned or set
        // failure. The exception thrown is the one from the last anchor tried.
        CertPathValidatorException failure = null;
        for (final TrustAnchor anchor : anchors) {
            try {
                return validate(certPath, certs, p, anchor);
            } catch (final CertPathValidatorException e) {
                failure = e;
            } catch (final RuntimeException e) {
                // A malformed extension value fails the path instead of escaping the validator.
                failure = new CertPathFailureException("Invalid certificate data in the path: " + e.getMessage());
                // Keeps the original exception, for example from an extension the ASN.1 parser
                // rejects or a CRL URI that cannot be built.
                failure.initCause(e);
            }
        }
        throw failure;
    }

    /**
     * One pass over the path for one anchor. It throws on the first failing certificate, naming
     * its index k, where 0 is the target.
     */
    private CertPathValidatorResult validate(final CertPath certPath, final List<X509Certificate> certs,
            final PKIXParameters p, final TrustAnchor anchor)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        final boolean v1 = p instanceof X509V1ValidatorParameters;
        final int n = certs.size();
        // This date governs validity periods, revocation and CRL freshness; without one, the
        // current time is used.
        final Date date = p.getDate() != null ? p.getDate() : new Date();
        // The working issuer starts as the anchor: its certificate when it has one, else its name
        // and key alone. All three are replaced by each certificate once it passes.
        X509Certificate issuerCert = anchor.getTrustedCert();
        X500Principal issuer = issuerCert != null ? issuerCert.getSubjectX500Principal() : anchor.getCA();
        PublicKey key = issuerCert != null ? issuerCert.getPublicKey() : anchor.getCAPublicKey();
        final PolicyTree tree = new PolicyTree(n);
        // The counters follow 6.1.2: 0 when the parameters demand the behavior at once, else n+1.
        // For example, n = 3 without explicit policy required starts explicit at 4. The two
        // intermediates bring it to 2 and the target's wrap-up to 1, unless a policy constraint
        // lowers it.
        int explicit = p.isExplicitPolicyRequired() ? 0 : n + 1;
        int inhibitAny = p.isAnyPolicyInhibited() ? 0 : n + 1;
        int mapping = p.isPolicyMappingInhibited() ? 0 : n + 1;
        // maxPath is the number of non-self-issued intermediates still allowed. Starting at n
        // never binds by itself, since n certificates hold at most n-1 intermediates.
        int maxPath = n;
        final PKIXNameConstraintValidator names = new PKIXNameConstraintValidator();
        if (anchor.getNameConstraints() != null) {
            addNameConstraints(names, anchor.getNameConstraints());
        }
        final List<PKIXCertPathChecker> checkers = new ArrayList<>();
        final List<RevocationChecker> revocation = revocationCheckers(p, checkers);
        // crls is null exactly when revocation is off, and that also gates checkRevocation below.
        final CrlValidator crls = p.isRevocationEnabled() ? crlValidator(p, certPath, anchor) : null;
        final boolean suiteB = (mode == SUITE_B || mode == SUITE_B_TLS) && n > 0;
        // The level is the target's curve. checkSuiteBKey uses it so that a P-384 target in
        // SUITE_B_TLS forces P-384 keys along the whole path, anchor included.
        final String level = suiteB ? curve(certs.get(0).getPublicKey()) : null;
        if (suiteB) {
            checkSuiteBKey(key, level, "trust anchor");
        }
        // k walks from the certificate nearest the anchor to the target, and i = n - k is its
        // depth. With n = 3, k = 2 is depth 1 and the target (k = 0) is depth 3.
        for (int k = n - 1; k >= 0; k--) {
            final X509Certificate cert = certs.get(k);
            final int i = n - k;
            // Self-issued intermediates do not consume the explicit, mapping, anyPolicy or path
            // length counters, and their names are not checked.
            final boolean selfIssued = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
            // 6.1.3 (a): signature, validity, revocation and issuer name.
            if (suiteB) {
                checkSuiteB(cert, key, level, k);
            }
            try {
                if (p.getSigProvider() != null) {
                    cert.verify(key, p.getSigProvider());
                } else {
                    cert.verify(key);
                }
            } catch (final GeneralSecurityException e) {
                throw fail(k, "signature check failed: " + e.getMessage());
            }
            try {
                cert.checkValidity(date);
            } catch (final CertificateExpiredException e) {
                throw fail(k, "certificate expired on " + cert.getNotAfter());
            } catch (final CertificateNotYetValidException e) {
                throw fail(k, "certificate not valid before " + cert.getNotBefore());
            }
            if (!cert.getIssuerX500Principal().equals(issuer)) {
                throw fail(k, "issuer name does not match the subject of its issuer.");
            }
            // The ValidationParameters carry the current issuer state, the anchor's or that of the
            // certificate just passed; CrlDpChecker verifies its CRL with that key. The last flag
            // is false only for the target in OCSP_RESPONDER mode.
            if (crls != null) {
                // A delegated responder's own certificate is not sent to OCSP: its answer would need this check again.
                checkRevocation(revocation, crls, cert, new ValidationParameters(issuerCert, issuer, key, anchor),
                        date, k, k > 0 || mode != OCSP_RESPONDER);
            }
            // A copy of the critical extensions. Supported ones are removed here, and user
            // checkers remove those they handle. Anything left fails a non-v1 path; a v1 path
            // never fails on it.
            final Set<String> unresolved = cert.getCriticalExtensionOIDs() == null ? new HashSet<String>()
                    : new HashSet<>(cert.getCriticalExtensionOIDs());
            if (!v1) {
                unresolved.removeAll(ExtensionParser.SUPPORTED);
                // (b), (c): name constraints; (d) - (f): certificate policies.
                if (k == 0 || !selfIssued) {
                    // A CA's own constraints are added only later, in the k > 0 branch, so they
                    // bind the certificates below it and not the CA itself.
                    checkNames(names, cert, k);
                }
                // A self-issued intermediate gets 1 as its anyPolicy allowance, so an anyPolicy
                // entry in it is honored even when inhibitAny has reached 0, as 6.1.3 (d)(2)
                // permits.
                processPolicies(tree, cert, i, k == 0 || !selfIssued ? inhibitAny : 1, p, k);
                // With explicit policy in force, an empty tree fails at once and names this
                // certificate, rather than waiting for the end.
                if (explicit <= 0 && tree.isEmpty()) {
                    throw fail(k, "no acceptable certificate policy.");
                }
                if (k > 0) {
                    // 6.1.4: preparation for the next certificate.
                    processMappings(tree, cert, i, mapping, k);
                    final byte[] nc = ExtensionUtil.getValue(cert, "2.5.29.30");
                    if (nc != null) {
                        addNameConstraints(names, nc);
                    }
                    if (!selfIssued) {
                        explicit = explicit > 0 ? explicit - 1 : 0;
                        mapping = mapping > 0 ? mapping - 1 : 0;
                        inhibitAny = inhibitAny > 0 ? inhibitAny - 1 : 0;
                    }
                    // Tag 0 holds requireExplicitPolicy and any other tag holds
                    // inhibitPolicyMapping; each can only lower its counter. A 0 under tag 0 makes
                    // explicit 0, so from the next certificate on an empty tree fails the path.
                    final ASN1Sequence pc = sequence(cert, "2.5.29.36");
                    for (int j = 0; pc != null && j < pc.size(); j++) {
                        final ASN1TaggedObject t = (ASN1TaggedObject) pc.getObjectAt(j);
                        // intValueExact throws ArithmeticException for a value outside int range,
                        // and a non-tagged element fails the cast. Both are RuntimeExceptions that
                        // the public validate reports as invalid certificate data.
                        final int skip = ASN1Integer.getInstance(t, false).intValueExact();
                        if (t.getTagNo() == 0) {
                            explicit = Math.min(explicit, skip);
                        } else {
                            mapping = Math.min(mapping, skip);
                        }
                    }
                    final byte[] ia = ExtensionUtil.getValue(cert, "2.5.29.54");
                    if (ia != null) {
                        inhibitAny = Math.min(inhibitAny, ASN1Integer.getInstance(ia).intValueExact());
                    }
                    // getBasicConstraints returns -1 for a non-CA certificate. For a CA without a
                    // path length it returns Integer.MAX_VALUE, which leaves maxPath unchanged at
                    // the min below.
                    if (cert.getBasicConstraints() < 0) {
                        throw fail(k, "not a CA certificate.");
                    }
                    if (!selfIssued) {
                        // Checked before the decrement: maxPath = 0 means the CA above allowed no
                        // further non-self-issued intermediate.
                        if (maxPath <= 0) {
                            throw fail(k, "path length constraint exceeded.");
                        }
                        maxPath--;
                    }
                    maxPath = Math.min(maxPath, cert.getBasicConstraints());
                    if (cert.getKeyUsage() != null && !cert.getKeyUsage()[5]) {
                        throw fail(k, "key usage does not allow certificate signing.");
                    }
                } else {
                    // 6.1.5 (a), (b): wrap-up of the explicit policy indicator.
                    explicit = explicit > 0 ? explicit - 1 : 0;
                    // In the target, a requireExplicitPolicy of 0 forces explicit to 0 whatever
                    // the counter was (6.1.5 (b)); other values change nothing here.
                    final ASN1Sequence tpc = sequence(cert, "2.5.29.36");
                    for (int j = 0; tpc != null && j < tpc.size(); j++) {
                        final ASN1TaggedObject t = (ASN1TaggedObject) tpc.getObjectAt(j);
                        if (t.getTagNo() == 0 && ASN1Integer.getInstance(t, false).intValueExact() == 0) {
                            explicit = 0;
                        }
                    }
                }
            }
            // User checkers run on every certificate, v1 paths included, after the built-in
            // checks. They see the unresolved set after supported extensions were removed.
            for (final PKIXCertPathChecker checker : checkers) {
                checker.check(cert, unresolved);
            }
            if (!v1 && !unresolved.isEmpty()) {
                throw fail(k, "unsupported critical extensions " + unresolved);
            }
            // After the target, key is the target's key, which is the one returned in the result.
            issuerCert = cert;
            issuer = cert.getSubjectX500Principal();
            key = cert.getPublicKey();
        }
        if (v1) {
            return new X509V1ValidatorResult(anchor, key);
        }
        // 6.1.5 (g): intersection with the initial policy set.
        final Set<String> initial = p.getInitialPolicies().isEmpty() ? Collections.singleton(ANY_POLICY)
                : p.getInitialPolicies();
        tree.intersect(initial);
        // Without explicit policy an empty tree is not required to be non-empty, so such a path
        // can still be valid.
        if (explicit <= 0 && tree.isEmpty()) {
            throw new CertPathFailureException("No acceptable certificate policy for the path.");
        }
        return new PKIXCertPathValidatorResult(anchor, tree.getRoot(true), key);
    }

    /**
     * Sorts the parameters' checkers into the user's (initialized into users) and the revocation settings, and returns
     * the OCSP and CRL distribution point checks to run when revocation checking is on.
     */
    private List<RevocationChecker> revocationCheckers(final PKIXParameters p, final List<PKIXCertPathChecker> users)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        // OCSPParameters and CRLDPParameters found among the checkers are settings, not checkers.
        // They are taken out and never initialized or run, and a later one replaces an earlier one
        // of the same kind.
        OCSPParameters ocsp = null;
        CRLDPParameters crldp = null;
        for (final PKIXCertPathChecker checker : p.getCertPathCheckers()) {
            if (checker instanceof OCSPParameters) {
                ocsp = (OCSPParameters) checker;
            } else if (checker instanceof CRLDPParameters) {
                crldp = (CRLDPParameters) checker;
            } else {
                checker.init(false);
                users.add(checker);
            }
        }
        final List<RevocationChecker> checks = new ArrayList<>();
        if (!p.isRevocationEnabled()) {
            return checks;
        }
        // RevocationConfig gets the parameters and the OCSP settings found, if any.
        // OCSPWithResponseParameters give an OcspRevocationChecker; any other non-null settings
        // are cast to OCSPWithRespondersParameters for an OcspResponderRevocationChecker.
        ocsp = RevocationConfig.getOcspParameters(p, ocsp);
        if (ocsp instanceof OCSPWithResponseParameters) {
            checks.add(new OcspRevocationChecker(config, deviceTypes, (OCSPWithResponseParameters) ocsp));
        } else if (ocsp != null) {
            checks.add(new OcspResponderRevocationChecker(config, deviceTypes, p, (OCSPWithRespondersParameters) ocsp));
        }
        // The list order is the order checkRevocation consults: OCSP first, then CRL distribution
        // points.
        if (crldp == null) {
            crldp = RevocationConfig.getCrlDpParameters();
        }
        if (crldp != null) {
            checks.add(new CrlDpChecker(config, deviceTypes, crldp));
        }
        return checks;
    }

    /** The checker of the CRLs held in the parameters' CertStores, tried after OCSP and CRL distribution points. */
    private static CrlValidator crlValidator(final PKIXParameters p, final CertPath certPath, final TrustAnchor anchor)
            throws InvalidAlgorithmParameterException {
        // X.509 v1 parameters are used as they are. Otherwise new ones are built from the same
        // anchors, CertStores and date, so CrlValidator sees the same CRLs and validation time.
        X509V1ValidatorParameters crlParams;
        if (p instanceof X509V1ValidatorParameters) {
            crlParams = (X509V1ValidatorParameters) p;
        } else {
            crlParams = new X509V1ValidatorParameters(p.getTrustAnchors());
            crlParams.setCertStores(p.getCertStores());
            crlParams.setDate(p.getDate());
        }
        return new CrlValidator(crlParams, certPath, anchor);
    }

    /** Good, revoked or unknown from the first method that knows; unknown from all leaves it to the CertStore CRLs. */
    private static void checkRevocation(final List<RevocationChecker> checks, final CrlValidator crls,
            final X509Certificate cert, final ValidationParameters vp, final Date date, final int k, final boolean ocsp)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        // Unknown messages are appended with a trailing space. If the CertStore CRLs also fail,
        // their message follows the unknowns in the thrown text.
        String unknown = "";
        for (final RevocationChecker check : checks) {
            // Only the responder checker is skipped for a delegated responder's own certificate;
            // an OcspRevocationChecker and the CRL DP checker still run.
            if (!ocsp && check instanceof OcspResponderRevocationChecker) {
                continue;
            }
            final RevocationResult result = check.check(cert, vp, date);
            if (result.status == RevocationChecker.STATUS_GOOD) {
                return;
            }
            if (result.status == RevocationChecker.STATUS_REVOKED) {
                throw fail(k, result.message);
            }
            unknown += result.message + " ";
        }
        final CrlValidator.ValidationResult result = crls.validate(cert, vp.getPublicKey());
        if (!result.valid) {
            throw fail(k, unknown + result.message);
        }
    }

    private static void addNameConstraints(final PKIXNameConstraintValidator names, final byte[] encoded) {
        // With the system setting off nothing is ever added, so checkNames has no subtrees to
        // enforce.
        if (!SystemSettings.isNameConstraint()) {
            return;
        }
        final NameConstraints nc = NameConstraints.getInstance(encoded);
        if (nc.getPermittedSubtrees() != null) {
            names.intersectPermittedSubtree(nc.getPermittedSubtrees());
        }
        if (nc.getExcludedSubtrees() != null) {
            for (final GeneralSubtree subtree : nc.getExcludedSubtrees()) {
                names.addExcludedSubtree(subtree);
            }
        }
    }

    private static void checkNames(final PKIXNameConstraintValidator names, final X509Certificate cert, final int k)
            throws CertPathValidatorException {
        try {
            final X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
            names.checkPermittedDN(subject);
            names.checkExcludedDN(subject);
            final byte[] san = ExtensionUtil.getValue(cert, "2.5.29.17");
            for (final GeneralName name : san == null ? new GeneralName[0] : GeneralNames.getInstance(san).getNames()) {
                names.checkPermitted(name);
                names.checkExcluded(name);
            }
        } catch (final NameConstraintValidatorException e) {
            throw fail(k, "name constraints violated: " + e.getMessage());
        }
    }

    /** 6.1.3 (d), (e): grows the policy tree by the certificate's policies at depth i, or deletes it. */
    private static void processPolicies(final PolicyTree tree, final X509Certificate cert, final int i,
            final int inhibitAny, final PKIXParameters p, final int k) throws CertPathValidatorException {
        // Without the policy extension the tree is pruned away (6.1.3 (e)), and later certificates
        // then return at the empty test below.
        final byte[] ext = ExtensionUtil.getValue(cert, CERT_POLICIES);
        if (ext == null) {
            tree.prune();
            return;
        }
        if (tree.isEmpty()) {
            return;
        }
        final boolean critical = cert.getCriticalExtensionOIDs() != null
                && cert.getCriticalExtensionOIDs().contains(CERT_POLICIES);
        Set<PolicyQualifierInfo> anyQualifiers = null;
        // The parents are copied before children are added, so new depth-i nodes are never taken
        // as parents in this call.
        final List<PolicyTreeNode> parents = new ArrayList<>(tree.getLevel(i - 1));
        for (final PolicyInformation info : CertificatePolicies.getInstance(ext).getPolicyInformation()) {
            final String policy = info.getPolicyIdentifier().getId();
            final Set<PolicyQualifierInfo> qualifiers = new HashSet<>();
            for (int j = 0; info.getPolicyQualifiers() != null && j < info.getPolicyQualifiers().size(); j++) {
                try {
                    qualifiers.add(new PolicyQualifierInfo(
                            info.getPolicyQualifiers().getObjectAt(j).toASN1Primitive().getEncoded()));
                } catch (final IOException e) {
                    throw fail(k, "invalid policy qualifier.");
                }
            }
            if (critical && !qualifiers.isEmpty() && p.getPolicyQualifiersRejected()) {
                throw fail(k, "policy qualifiers in a critical policy extension are rejected.");
            }
            // anyPolicy is set aside and handled after all explicit policies, so it only fills in
            // expected policies left without a child. A second anyPolicy entry overwrites the
            // qualifiers of the first.
            if (policy.equals(ANY_POLICY)) {
                anyQualifiers = qualifiers;
                continue;
            }
            boolean matched = false;
            // A policy attaches under every parent that expects it, and under each anyPolicy
            // parent only when none does. For example, with parents A (expecting {A}) and
            // anyPolicy, policy A goes under A and policy B goes under anyPolicy.
            for (final PolicyTreeNode parent : parents) {
                if (parent.getExpectedPolicies().contains(policy)) {
                    tree.addNode(parent, policy, qualifiers, critical, policy);
                    matched = true;
                }
            }
            for (final PolicyTreeNode parent : parents) {
                if (!matched && parent.getValidPolicy().equals(ANY_POLICY)) {
                    tree.addNode(parent, policy, qualifiers, critical, policy);
                }
            }
        }
        // Each parent gets a child for every expected policy it still lacks one for. The child's
        // valid policy is that expected policy, and it carries the anyPolicy qualifiers.
        if (anyQualifiers != null && inhibitAny > 0) {
            for (final PolicyTreeNode parent : parents) {
                final Set<String> present = new HashSet<>();
                for (final Iterator<?> it = parent.getChildren(); it.hasNext();) {
                    present.add(((PolicyTreeNode) it.next()).getValidPolicy());
                }
                for (final String expected : parent.getExpectedPolicies()) {
                    if (!present.contains(expected)) {
                        tree.addNode(parent, expected, anyQualifiers, critical, expected);
                    }
                }
            }
        }
        // Depth i-1 is trimmed only after all children are added, so each parent has had every
        // chance to gain one.
        tree.pruneLevel(i - 1);
    }

    /** 6.1.4 (a), (b): applies the certificate's policy mappings to the tree's depth i. */
    private static void processMappings(final PolicyTree tree, final X509Certificate cert, final int i,
            final int mapping, final int k) throws CertPathValidatorException {
        final ASN1Sequence ext = sequence(cert, "2.5.29.33");
        if (ext == null) {
            return;
        }
        // Mappings are grouped by issuer-domain policy, so A to B and A to C become A to {B, C},
        // applied to the node with valid policy A as a whole.
        final Map<String, Set<String>> map = new HashMap<>();
        for (final ASN1Encodable e : ext) {
            final ASN1Sequence m = ASN1Sequence.getInstance(e);
            final String from = ASN1ObjectIdentifier.getInstance(m.getObjectAt(0)).getId();
            final String to = ASN1ObjectIdentifier.getInstance(m.getObjectAt(1)).getId();
            if (from.equals(ANY_POLICY) || to.equals(ANY_POLICY)) {
                throw fail(k, "anyPolicy must not be mapped.");
            }
            map.computeIfAbsent(from, x -> new HashSet<>()).add(to);
        }
        for (final Map.Entry<String, Set<String>> m : map.entrySet()) {
            if (tree.isEmpty()) {
                return;
            }
            PolicyTreeNode any = null;
            boolean found = false;
            for (final PolicyTreeNode node : new ArrayList<>(tree.getLevel(i))) {
                if (node.getValidPolicy().equals(m.getKey())) {
                    found = true;
                    // With mapping allowed, node A's expected set becomes {B, C}, so a policy B or
                    // C at the next certificate attaches under it. With mapping inhibited, the
                    // node is removed.
                    if (mapping > 0) {
                        node.setExpectedPolicies(m.getValue());
                    } else {
                        tree.removeNode(node);
                    }
                } else if (node.getValidPolicy().equals(ANY_POLICY)) {
                    any = node;
                }
            }
            // No node has the mapped policy but an anyPolicy node exists. A sibling under its
            // parent then gets the policy and the mapped expected set, reusing the anyPolicy
            // node's qualifiers and criticality (6.1.4 (b)(1)).
            if (!found && any != null && mapping > 0) {
                tree.addNode((PolicyTreeNode) any.getParent(), m.getKey(), any.getPolicyQualifiers(), any.isCritical(),
                        m.getValue());
            }
            if (mapping <= 0) {
                tree.pruneLevel(i - 1);
            }
        }
    }

    /** Suite B: the certificate's key is on P-256 or P-384, and its signature uses the hash of the signer's curve. */
    private void checkSuiteB(final X509Certificate cert, final PublicKey signerKey, final String level, final int k)
            throws CertPathValidatorException {
        // The signer's key was already checked as a Suite B key, as the anchor or the previous
        // certificate. So a signer not on P-256 is on P-384 and demands SHA-384.
        checkSuiteBKey(cert.getPublicKey(), level, "certificate " + k);
        final String expected = P256.equals(curve(signerKey)) ? ECDSA_SHA256 : ECDSA_SHA384;
        if (!expected.equals(cert.getSigAlgOID())) {
            throw fail(k, "Suite B requires " + (expected.equals(ECDSA_SHA256) ? "SHA256withECDSA" : "SHA384withECDSA")
                    + ", not " + cert.getSigAlgName() + ".");
        }
        // Bit 0 of key usage is digitalSignature. Only the target in SUITE_B_TLS is tested, and a
        // target without key usage passes.
        if (mode == SUITE_B_TLS && k == 0 && cert.getKeyUsage() != null && !cert.getKeyUsage()[0]) {
            throw fail(k, "Suite B TLS requires a digital signature key.");
        }
    }

    /** A Suite B key is on P-256 or P-384; at the 192-bit TLS level (a P-384 target) it must be on P-384. */
    private void checkSuiteBKey(final PublicKey key, final String level, final String what)
            throws CertPathValidatorException {
        final String curve = curve(key);
        if (!P256.equals(curve) && !P384.equals(curve)) {
            throw new CertPathFailureException("Suite B: the key of the " + what + " is not on P-256 or P-384.");
        }
        // For example, with a P-384 target in SUITE_B_TLS a P-256 intermediate fails here, while
        // under SUITE_B it passes.
        if (mode == SUITE_B_TLS && P384.equals(level) && !P384.equals(curve)) {
            throw new CertPathFailureException("Suite B TLS at the 192-bit level: the key of the " + what
                    + " is not on P-384.");
        }
    }

    /** The OID of the named curve of an EC key, or null for another key. */
    private static String curve(final PublicKey key) {
        try {
            final SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());
            final ASN1Encodable params = spki.getAlgorithm().getParameters();
            // Only an EC public key with a named-curve OID as parameters yields a curve. Other
            // parameters, other key types and undecodable encodings give null, which
            // checkSuiteBKey rejects.
            return "1.2.840.10045.2.1".equals(spki.getAlgorithm().getAlgorithm().getId())
                    && params instanceof ASN1ObjectIdentifier ? params.toString() : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    private static ASN1Sequence sequence(final X509Certificate cert, final String oid) {
        final byte[] value = ExtensionUtil.getValue(cert, oid);
        return value == null ? null : ASN1Sequence.getInstance(value);
    }

    private static CertPathFailureException fail(final int k, final String message) {
        // k counts from the target at 0 up to the certificate next to the anchor at n-1.
        return new CertPathFailureException("Certificate " + k + " of the path: " + message);
    }
}
