/*
 * Picks a transport for a server configuration: TCP configs get TcpTransport, HTTP configs get
 * HttpTransport, and any other type, including null, throws IllegalArgumentException.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

class ServerConnectionFactory {

    public static ByteTransform createConnection(CMPServerConfig cfg) {
        if (cfg instanceof TcpCMPServerConfig) {
            return new TcpTransport((TcpCMPServerConfig) cfg);
        }
        if (cfg instanceof HttpCMPServerConfig) {
            return new HttpTransport((HttpCMPServerConfig) cfg);
        }
        throw new IllegalArgumentException("Unsupported server configuration");
    }
}
