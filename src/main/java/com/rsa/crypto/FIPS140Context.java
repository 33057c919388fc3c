package com.rsa.crypto;

/** Opaque handle for a FIPS 140 mode and role, given back to ModuleConfig.newCryptoModule. */
public interface FIPS140Context {
}
