package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

/** RSASSA-PSS salt length and trailer field; the digest and MGF are those of the signature algorithm. */
public class PSSParameterSpec implements AlgorithmParameterSpec {

    /**
     * Not final, so clearSensitiveData can zero them.
     */
    private int saltLength;
    private int trailerField;

    public PSSParameterSpec(int saltLength, int trailerField) {
        this.saltLength = saltLength;
        this.trailerField = trailerField;
    }

    public int getSaltLength() {
        return saltLength;
    }

    /** The same values as a JDK spec, with the JDK's default SHA-1 digest and MGF1. */
    public java.security.spec.PSSParameterSpec getJCEParameters() {
        // The JDK spec requires a digest and MGF, so SHA-1 with MGF1 is filled in whatever digest
        // the signature uses.
        return new java.security.spec.PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, saltLength, trailerField);
    }

    public void clearSensitiveData() {
        // After this, getJCEParameters gives salt length 0 and trailer field 0.
        saltLength = 0;
        trailerField = 0;
    }
}
