/*
 * Holds the host and port of a CMP server reached over a plain TCP connection; both are stored as
 * given, with no range check on the port.
 */
package com.rsa.jsafe.cert.cmp;

/**
 * A CMP server reached over TCP (RFC 2510 section 5.2).
 */
public final class TcpCMPServerConfig implements CMPServerConfig {

    private final String host;
    private final int port;

    public TcpCMPServerConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
