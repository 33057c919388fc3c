/*
 * Immutable holder of GCM settings whose constructor checks no ranges or nulls, storing each
 * argument as given for the four getters to return.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** GCM parameters: tag length, length of the authenticated data (-1 if unknown) and IV, whole or partial. */
public class GCMParameterSpec implements AlgorithmParameterSpec {

    private final int tagLength;
    /**
     * A long, so lengths beyond the int range fit; -1 stands for an unknown length.
     */
    private final long authenticatedDataLength;
    private final byte[] iv;
    private final boolean partialIv;

    public GCMParameterSpec(int tagLength, long authenticatedDataLength, byte[] iv, boolean partialIv) {
        this.tagLength = tagLength;
        this.authenticatedDataLength = authenticatedDataLength;
        this.iv = iv;
        this.partialIv = partialIv;
    }

    public int getTagLength() {
        return tagLength;
    }

    public long getAuthenticatedDataLength() {
        return authenticatedDataLength;
    }

    public byte[] getInitializationVector() {
        return iv;
    }

    public boolean isPartialIv() {
        return partialIv;
    }
}
