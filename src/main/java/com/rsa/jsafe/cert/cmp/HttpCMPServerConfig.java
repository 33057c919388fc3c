package com.rsa.jsafe.cert.cmp;

import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * A CMP server reached by HTTP POST (RFC 6712), over TLS for an https URL.
 */
public final class HttpCMPServerConfig implements CMPServerConfig {

    private final URL url;
    private final SSLSocketFactory sslSocketFactory;

    /** The socket factory is used for https; null means the default. */
    public HttpCMPServerConfig(URL url, SSLSocketFactory sslSocketFactory) {
        // Requests are POSTed to this URL; its scheme decides whether TLS is used.
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
    }

    public URL getUrl() {
        return url;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
}
