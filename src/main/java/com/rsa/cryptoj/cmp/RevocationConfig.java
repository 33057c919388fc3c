package com.rsa.cryptoj.cmp;

import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CRLDPParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * A static holder that builds CRLDP and OCSP settings from system and security properties. It
 * cannot be instantiated.
 */
final class RevocationConfig {
    private RevocationConfig() {
    }

    /** System property key for enabling CRLDP. */
    public static final String CRLDP_SUN_PROPERTY = "com.sun.security.enableCRLDP";

    /** System property key for enabling CRLDP. */
    public static final String CRLDP_IBM_PROPERTY = "com.ibm.security.enableCRLDP";

    /** Security property key for enabling OCSP. */
    public static final String OCSP_ENABLE = "ocsp.enable";

    /** Security property key for retrieving responder URL. */
    public static final String OCSP_RESPONDER_URL = "ocsp.responderURL";

    /**
     * Security property key for retrieving responder subject, for certificates.
     */
    public static final String OCSP_RESPONDER_CERT_SUBJECT =
        "ocsp.responderCertSubjectName";

    /**
     * Security property key for retrieving responder issuer, for certificates.
     */
    public static final String OCSP_RESPONDER_CERT_ISSUER =
        "ocsp.responderCertIssuerName";

    /**
     * Security property key for retrieving responder serial number, for
     * certificates.
     */
    public static final String OCSP_RESPONDER_CERT_SERIAL =
        "ocsp.responderCertSerialNumber";

    /**
     * Security property key for overriding the nextUpdate interval.
     */
    public static final String OCSP_NEXT_UPDATE_INTERVAL =
        "com.rsa.ocsp.nextUpdateIntervalSeconds";

    /**
     * Separators removed from the configured serial number before parsing.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern
            .compile("[: ]");

    /**
     * Constant for default freshness in milliseconds. Currently set to 15
     * minutes.
     */
    private static final long DEFAULT_NEXT_UPDATE_MS = 15 * 60 * 1000;

    /**
     * This is overwritten on every call to getNextUpdateInterval and is not read anywhere else.
     */
    private static long nextUpdateInterval;

    /**
     * Check if OCSP is enabled.
     * 
     * @return <code>true</code> if it is enabled, <code>false</code>
     *         otherwise.
     */
    private static boolean isOcspEnabled() {
        // Only "true", in any case, enables OCSP. An unset property or any other value disables
        // it.
        return "true".equalsIgnoreCase(Security.getProperty(OCSP_ENABLE));
    }

    /**
     * Query the next update interval. The value is returned as a <code>long</code>
     * value representing milliseconds.
     * 
     * The interval is read from the security property on each call; the
     * default value is used if it is unset or invalid.
     * 
     * @return the nextUpdateInterval
     */
    static long getNextUpdateInterval() {
        try {
            // The property is given in seconds, so "60" yields 60000 ms. An unset property yields
            // the default of 900000 ms. A value that cannot be parsed throws, and the catch below
            // restores the default.
            nextUpdateInterval = 
                (Security.getProperty(OCSP_NEXT_UPDATE_INTERVAL) == null) ?
                    DEFAULT_NEXT_UPDATE_MS :
                    (Long.parseLong(Security.getProperty(OCSP_NEXT_UPDATE_INTERVAL)) * 1000);
        } catch (Exception e) {
            nextUpdateInterval = DEFAULT_NEXT_UPDATE_MS;
        }
        return nextUpdateInterval;
    }

    /**
     * Get the default nextUpdateInterval.
     * 
     * @return the default nextUpdateInterval
     */
    static long getDefaultNextUpdateInterval() {
        return DEFAULT_NEXT_UPDATE_MS;
    }

    /**
     * Check if CRLDP is enabled.
     * 
     * @return <code>true</code> if CRLDP is enabled, <code>false</code>
     *         otherwise.
     */
    private static boolean isCrlDpEnabled() {
        // The Sun property wins whenever it is set, even to "false". The IBM property is read only
        // when the Sun property is absent.
        String property = System.getProperty(CRLDP_SUN_PROPERTY);
        if (property == null) {
            property = System.getProperty(CRLDP_IBM_PROPERTY);
        }
        return "true".equalsIgnoreCase(property);
    }

    /**
     * Gets the OCSP responder URL.
     * 
     * @return The responder URL, <code>null</code> if none is specified.
     */
    private static String getResponderUrl() {
        String url = Security.getProperty(OCSP_RESPONDER_URL);
        // An empty value is treated the same as an unset one.
        return ((url == null || url.length() == 0) ? null : url);
    }

    /**
     * Retrieves the configured subject name of the OCSP responder.
     * 
     * @return The subject name, <code>null</code> if not configured.
     */
    private static String getResponderSubject() {
        String subject = Security.getProperty(OCSP_RESPONDER_CERT_SUBJECT);
        return ((subject == null || subject.length() == 0) ? null :
            stripQuotes(subject));
    }

    /**
     * Retrieves the configured issuer name of the OCSP responder.
     * 
     * @return The issuer name, <code>null</code> if not configured.
     */
    private static String getResponderIssuer() {
        String issuer = Security.getProperty(OCSP_RESPONDER_CERT_ISSUER);
        return ((issuer == null || issuer.length() == 0) ? null : 
            stripQuotes(issuer));
    }

    /**
     * Retrieves the attribute of the serial number of the signing certificate.
     * 
     * @return The serial number as a <code>BigInteger</code>,
     *         <code>null</code> if not configured.
     */
    private static BigInteger getResponderSerial() throws NumberFormatException {
        String serial = Security.getProperty(OCSP_RESPONDER_CERT_SERIAL);
        if (serial == null || serial.length() == 0) {
            return null;
        }
        // Colons and spaces are removed before the value is parsed as hexadecimal. For example,
        // "0a:1b" becomes "0a1b", which is 2587.
        serial = SEPARATOR_PATTERN.matcher(serial).replaceAll("");
        // Any other non-hex character throws NumberFormatException. getResponderConfig turns that
        // into InvalidAlgorithmParameterException.
        return new BigInteger(serial, 16);
    }

    /** 
     * Strip surrounding quotes from the string.
     * 
     * @param string the string to strip quotes from
     * @return the string with quotes on the end removed.
     */
    private static String stripQuotes(String string) {
        String ret = string;
        // Quotes are stripped only when both ends are quotes. A lone '"' is returned unchanged.
        if (string.length() >= 2 && string.charAt(0) == '"' &&
                ret.charAt(ret.length() - 1) == '"') {
            ret = string.substring(1, ret.length() - 1);
        }
        return ret;
    }

    /**
     * Retrieves the parameters for CRLDP checking.
     * 
     * @return The parameters to use for CRLDP checking.
     * @throws InvalidAlgorithmParameterException
     */
    static CRLDPParameters getCrlDpParameters()
            throws InvalidAlgorithmParameterException {
        // Returns null when CRLDP is not enabled.
        if (!isCrlDpEnabled()) {
            return null;
        }
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        URI proxyServer = null;
        // A proxy is set only when both host and port are present. Otherwise proxyServer stays
        // null.
        if (proxyHost != null && proxyPort != null) {
            try {
                // Build the URI from its parts unless the host has a scheme.
                if (proxyHost.indexOf("//") == -1) {
                    proxyServer = new URI(null, null, proxyHost, Integer
                            .parseInt(proxyPort), null, null, null);
                } else {
                    proxyServer = new URI(proxyHost + ":" + proxyPort);
                }
            } catch (URISyntaxException e) {
                throw new InvalidAlgorithmParameterException(e);
            } catch (NumberFormatException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        return new CRLDPParameters(null, false, proxyServer);
    }

    /**
     * Returns the OCSP parameters to use, built from the security properties
     * if the application did not supply any.
     * 
     * @return The parameters to use for OCSP checking.
     * @throws InvalidAlgorithmParameterException
     */
    static OCSPParameters getOcspParameters(PKIXParameters params,
            OCSPParameters ocspParameters)
            throws InvalidAlgorithmParameterException {
        // Use the ocsp parameters set by the application.
        if (ocspParameters != null) {
            // Application-supplied parameters take precedence, and no security properties are
            // read.
            return ocspParameters;
        }

        OCSPResponderConfig config = getResponderConfig(params);
        if (config == null) {
            return null;
        }
        // Exactly one of the two flags is true, depending on whether a responder URL was
        // configured.
        boolean hasResponder = (config.getOCSPResponderURL() != null);
        return new OCSPWithRespondersParameters(
                Arrays.asList(new OCSPResponderConfig[] { config }),
                hasResponder,
                !hasResponder);
    }

    /**
     * Builds the OCSP responder configuration from the security properties.
     * 
     * @param params the PKIXParameters to search for the responder certificate
     * @return the responder configuration, <code>null</code> if OCSP is not
     *         enabled
     * @throws InvalidAlgorithmParameterException
     */
    private static OCSPResponderConfig getResponderConfig(PKIXParameters params)
            throws InvalidAlgorithmParameterException {
        if (!isOcspEnabled()) {
            return null;
        }

        BigInteger serial = null; // signing certificate serial number
        String url = getResponderUrl();
        String subject = getResponderSubject();
        String issuer = getResponderIssuer();
        X509CertSelector selector = null;
        X509Certificate signingCert = null;

        try {
            // The serial is parsed before the selector is built, so a malformed serial fails even
            // when a subject name is configured.
            serial = getResponderSerial();
        } catch (NumberFormatException e) {
            throw new InvalidAlgorithmParameterException("Invalid value for "
                    + "security property: " + OCSP_RESPONDER_CERT_SERIAL);
        }

        // Build the responder certificate selector.
        try {
            // The subject takes precedence over issuer and serial, which must be given together.
            // If none of them is set, no selector is built and signingCert stays null.
            if (subject != null) {
                selector = new X509CertSelector();
                selector.setSubject(subject);
            } else if (issuer != null && serial != null) {
                selector = new X509CertSelector();
                selector.setIssuer(issuer);
                selector.setSerialNumber(serial);
            } else if (issuer != null || serial != null) {
                throw new InvalidAlgorithmParameterException("Security "
                        + "properties: " + OCSP_RESPONDER_CERT_ISSUER + " and "
                        + OCSP_RESPONDER_CERT_SERIAL + " should both be set.");
            }
        } catch (IOException e) {
            throw new InvalidAlgorithmParameterException(
                    "Invalid name read from OCSP security properties."
                            + e.getMessage());
        }

        if (selector != null) {
            // Find the matching certificate.
            try {
                signingCert = findResponderCertificate(params, selector);
            } catch (CertStoreException e) {
                throw new InvalidAlgorithmParameterException(
                        "Error accessing CertStore.");
            }
            // If a selector was configured but no certificate matched, validation fails rather
            // than continuing without a responder certificate.
            if (signingCert == null) {
                throw new InvalidAlgorithmParameterException("Could not find "
                        + "the OCSP responder certificate specified.");
            }
        }
        // Both url and signingCert may be null.
        return new OCSPResponderConfig(url, signingCert);
    }

    /**
     * Returns the OCSP responder certificate for use in building the request.
     * 
     * @param params the parameters to read from
     * @param selector the target
     * @return the responder certificate.
     * @throws CertStoreException
     * @throws InvalidAlgorithmParameterException
     */
    private static X509Certificate findResponderCertificate(
            PKIXParameters params, X509CertSelector selector)
            throws CertStoreException, InvalidAlgorithmParameterException {
        // Check the Trust Anchors
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            // Trust anchors are checked before cert stores. An anchor given only by name and key
            // aborts the whole search, even if a later anchor would match.
            X509Certificate anchorCert = anchor.getTrustedCert();
            if (anchorCert == null) {
                throw new InvalidAlgorithmParameterException(
                        "Responder certificate which is also a TrustAnchor must"
                                + " be specified using a certificate.");
            }
            if (selector.match(anchorCert)) {
                return anchorCert;
            }
        }
        // Try the CertStores
        for (CertStore certStore : params.getCertStores()) {
            Collection<? extends Certificate> certSet =
                certStore.getCertificates(selector);
            Iterator<? extends Certificate> itr = certSet.iterator();
            // The first certificate from the first store with any match is returned. The cast
            // assumes the stores hold X509Certificate instances.
            while (itr.hasNext()) {
                X509Certificate anchorCert = (X509Certificate) itr.next();
                return anchorCert;
            }
        }
        // Not found
        return null;
    }
}
