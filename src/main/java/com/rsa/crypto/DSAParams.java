package com.rsa.crypto;

/** DSA domain parameters (FIPS 186 generated, with their seed and counter inside the module). */
public interface DSAParams extends PQGParams {
}
