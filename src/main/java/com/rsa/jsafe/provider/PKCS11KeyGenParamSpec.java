package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/** Key generation parameters (a spec, or a key strength when the spec is null) with PKCS#11 attributes. */
public class PKCS11KeyGenParamSpec implements AlgorithmParameterSpec {

    private final AlgorithmParameterSpec keySpec;
    private final int keyStrength;
    private final List<PKCS11KeyAttribute> keyAttributes;

    public PKCS11KeyGenParamSpec(AlgorithmParameterSpec keySpec, List<PKCS11KeyAttribute> keyAttributes) {
        this.keySpec = keySpec;
        // Strength is always 0 when this constructor is used.
        this.keyStrength = 0;
        // The list is kept by reference, not copied.
        this.keyAttributes = keyAttributes;
    }

    public PKCS11KeyGenParamSpec(int keyStrength, List<PKCS11KeyAttribute> keyAttributes) {
        // A null keySpec marks the strength form. Passing null to the other constructor gives a
        // null spec with strength 0.
        this.keySpec = null;
        this.keyStrength = keyStrength;
        this.keyAttributes = keyAttributes;
    }

    public AlgorithmParameterSpec getKeySpec() {
        return keySpec;
    }

    public int getKeyStrength() {
        return keyStrength;
    }

    /** The attributes, or null when none were given. */
    public List<PKCS11KeyAttribute> getKeyAttributes() {
        return keyAttributes;
    }
}
