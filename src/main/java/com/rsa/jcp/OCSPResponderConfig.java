package com.rsa.jcp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * How to reach and trust one OCSP responder. By default requests carry a nonce, use SHA1 for the certificate ID,
 * are not signed, go without a proxy, and response times may be off by 300 seconds.
 */
public class OCSPResponderConfig implements Cloneable {

    /**
     * Not final, because setResponderURL can change it after construction.
     */
    private String responderURL;
    /**
     * Fixed at construction, and null when the one-argument constructor is used.
     */
    private final X509Certificate trustedResponderCert;
    private String proxy;
    private long timeTolerance = 300;
    private String digestAlgorithm = "SHA1";
    private boolean nonceInUse = true;
    private boolean responderRevocationChecking = true;
    private PrivateKey signingKey;
    private String signingAlgorithm;
    /**
     * Stays empty until setSigningInfo stores the caller's list itself, not a copy.
     */
    private List<X509Certificate> extraCerts = Collections.emptyList();

    public OCSPResponderConfig(String responderURL) {
        this(responderURL, null);
    }

    public OCSPResponderConfig(String responderURL, X509Certificate trustedResponderCert) {
        this.responderURL = responderURL;
        this.trustedResponderCert = trustedResponderCert;
    }

    /**
     * The copy is shallow, so it shares the certificate, the signing key and the extraCerts list
     * with this object.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public String getOCSPResponderURL() {
        return responderURL;
    }

    public void setResponderURL(String responderURL) {
        this.responderURL = responderURL;
    }

    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }

    public String getOCSPProxy() {
        return proxy;
    }

    /** @param proxy URL of an HTTP proxy (such as "http://proxy:8080"), or null */
    public void setOCSPProxy(String proxy) {
        this.proxy = proxy;
    }

    /** @return the allowed clock difference in seconds */
    public long getTimeTolerance() {
        return timeTolerance;
    }

    /**
     * Any value is stored, including zero or a negative one.
     */
    public void setTimeTolerance(long seconds) {
        this.timeTolerance = seconds;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Stored without checking that the digest name is known.
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public boolean isNonceInUse() {
        return nonceInUse;
    }

    public void setNonceInUse(boolean nonceInUse) {
        this.nonceInUse = nonceInUse;
    }

    public boolean isResponderRevocationCheckingEnabled() {
        return responderRevocationChecking;
    }

    public void setResponderRevocationCheckingEnabled(boolean enabled) {
        this.responderRevocationChecking = enabled;
    }

    /**
     * Signs the requests.
     *
     * @param key the signing key
     * @param algorithm the signature algorithm name
     * @param certs the certificates to send, the signer's first
     */
    public void setSigningInfo(PrivateKey key, String algorithm, List<X509Certificate> certs) {
        // Signing is on exactly when key is non-null, so a null key turns it off but still stores
        // algorithm and certs.
        this.signingKey = key;
        this.signingAlgorithm = algorithm;
        // A null certs list replaces the empty default, and getExtraCerts then returns null.
        this.extraCerts = certs;
    }

    public boolean isSigningEnabled() {
        // Only the key decides; the algorithm and certificates are not checked.
        return signingKey != null;
    }

    public PrivateKey getSigningKey() {
        return signingKey;
    }

    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public List<X509Certificate> getExtraCerts() {
        return extraCerts;
    }
}
