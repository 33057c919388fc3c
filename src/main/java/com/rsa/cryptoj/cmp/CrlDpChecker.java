/*
 * Decides a certificate's revocation status from the CRLs named by URI in its CRL distribution
 * points. check tries each full-name URI in turn and gets the CRL bytes through fetch, which asks
 * the cache of the CRLDPParameters first and then CrlDownloader. It parses the CRL and verifies it
 * with the issuer key from ValidationParameters. The first CRL that has the right issuer and is
 * current at the date answers good or revoked. Any other outcome only updates the reason and moves
 * on to the next URI.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.CRLDPParameters;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/** Checks revocation with the CRLs downloaded from the certificate's CRL distribution points (HTTP URIs). */
final class CrlDpChecker implements RevocationChecker {
    /**
     * Also the algorithm id stamped on every result, so a caller can tell which method answered.
     */
    private static final AlgorithmId CRL_DISTRIBUTION_POINTS = AlgorithmId.forOid("2.5.29.31");

    private final FipsContext context;
    private final List<DeviceType> deviceTypes;
    private final CRLDPParameters params;

    CrlDpChecker(final FipsContext context, final List<DeviceType> deviceTypes, final CRLDPParameters params) {
        this.context = context;
        this.deviceTypes = deviceTypes;
        this.params = params;
    }

    @Override
    public RevocationResult check(final X509Certificate cert, final ValidationParameters vp, final Date date) {
        final byte[] ext = ExtensionUtil.getValue(cert, CRL_DISTRIBUTION_POINTS.toString());
        if (ext == null) {
            return result(STATUS_UNKNOWN, "Certificate has no CRL distribution point.");
        }
        // Holds only the latest failure: each skipped URI overwrites it, so an unknown result
        // names the last problem met.
        String reason = "Certificate has no HTTP CRL distribution point.";
        boolean downloadFailed = false;
        for (final DistributionPoint dp : CRLDistPoint.getInstance(ext).getDistributionPoints()) {
            final DistributionPointName dpName = dp.getDistributionPoint();
            // Distribution points given by a relative name, or by the CRL issuer alone, are
            // skipped.
            if (dpName == null || dpName.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (final GeneralName name : GeneralNames.getInstance(dpName.getName()).getNames()) {
                if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
                    continue;
                }
                // A malformed URI throws IllegalArgumentException here, and
                // DefaultPathValidator.validate turns that into a path failure for the current
                // anchor.
                final URI uri = URI.create(name.getName().toString());
                final byte[] der = fetch(uri);
                if (der == null) {
                    reason = "Could not download CRL from " + uri + ".";
                    downloadFailed = true;
                    continue;
                }
                final X509CRL crl;
                try {
                    // Parse errors surface as CRLException, which is a GeneralSecurityException,
                    // so a garbled CRL is handled like a bad signature: the reason is noted and
                    // the next URI is tried.
                    crl = CrlParser.parse(context, deviceTypes, der);
                    crl.verify(vp.getPublicKey());
                } catch (final GeneralSecurityException e) {
                    reason = "CRL from " + uri + " could not be verified.";
                    continue;
                }
                if (!crl.getIssuerX500Principal().equals(vp.getIssuerPrincipal())) {
                    reason = "CRL from " + uri + " has another issuer.";
                } else if (crl.getNextUpdate() != null && crl.getNextUpdate().before(date)) {
                    reason = "CRL from " + uri + " was outdated.";
                } else {
                    // Only accepted CRLs are cached, under the URI's UTF-8 bytes. The lifetime is
                    // the milliseconds left until nextUpdate, or 0 when there is none. A CRL read
                    // from the cache is verified and stored again.
                    if (params.getCache() != null) {
                        params.getCache().updateItem(key(uri), der, crl.getNextUpdate() == null ? 0
                                : crl.getNextUpdate().getTime() - System.currentTimeMillis());
                    }
                    final X509CRLEntry entry = crl.getRevokedCertificate(cert);
                    // A certificate revoked only after the validation date was still good on that
                    // date.
                    if (entry == null || entry.getRevocationDate().after(date)) {
                        return result(STATUS_GOOD, null);
                    }
                    // The CRLReason ordinal picks the name from ReasonNames; an entry without a
                    // reason code uses index 0.
                    final int code = entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal();
                    return result(STATUS_REVOKED, "Certificate revoked on " + entry.getRevocationDate()
                            + " for reason: " + ReasonNames.getReasons().get(code));
                }
            }
        }
        // One failed download is enough, even if another URI's CRL was rejected for a different
        // reason.
        if (downloadFailed && params.isIgnoreDownloadFailures()) {
            return result(STATUS_GOOD, null);
        }
        return result(STATUS_UNKNOWN, reason);
    }

    /** The CRL from the cache, else downloaded; null when it cannot be had. */
    private byte[] fetch(final URI uri) {
        // A cached copy takes precedence over a download.
        final byte[] cached = params.getCache() == null ? null : params.getCache().getItem(key(uri));
        return cached != null ? cached : CrlDownloader.download(uri, params.getProxyServer());
    }

    private static byte[] key(final URI uri) {
        return uri.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static RevocationResult result(final int status, final String message) {
        return new RevocationResult(status, message, CRL_DISTRIBUTION_POINTS);
    }
}
