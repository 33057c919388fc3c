package com.rsa.jsafe.cert.cmp;

/**
 * Where and how a CMP server is reached.
 */
public interface CMPServerConfig {
}
