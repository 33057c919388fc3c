/*
 * Holds the responder-based OCSP settings that the PKIX validators read. All four values are fixed
 * at construction and returned by the getters as stored.
 */
package com.rsa.jcp;

import com.rsa.jsafe.provider.CacheInterface;

import java.util.List;

/**
 * OCSP checking against responders: the configured responders, whether they replace the certificates' AIA
 * responders (override) or are tried after them (supplement), and an optional response cache.
 */
public class OCSPWithRespondersParameters extends OCSPParameters {

    /**
     * The list is kept as passed, not copied, so later changes by the caller show through the
     * getter.
     */
    private final List<OCSPResponderConfig> responderConfigurations;
    /**
     * Read by the validators independently of supplementAIA; the constructor does not relate the
     * two flags.
     */
    private final boolean overrideAIA;
    private final boolean supplementAIA;
    /**
     * Null when no cache is used.
     */
    private final CacheInterface cache;

    /**
     * Same as the four-argument form with a null cache.
     */
    public OCSPWithRespondersParameters(List<OCSPResponderConfig> responderConfigurations, boolean overrideAIA,
            boolean supplementAIA) {
        this(responderConfigurations, overrideAIA, supplementAIA, null);
    }

    public OCSPWithRespondersParameters(List<OCSPResponderConfig> responderConfigurations, boolean overrideAIA,
            boolean supplementAIA, CacheInterface cache) {
        this.responderConfigurations = responderConfigurations;
        this.overrideAIA = overrideAIA;
        this.supplementAIA = supplementAIA;
        this.cache = cache;
    }

    /**
     * Returns the caller's own list object.
     */
    public List<OCSPResponderConfig> getResponderConfigurations() {
        return responderConfigurations;
    }

    public boolean isOverrideAIAEnabled() {
        return overrideAIA;
    }

    public boolean isSupplementAIAEnabled() {
        return supplementAIA;
    }

    public CacheInterface getCache() {
        return cache;
    }
}
