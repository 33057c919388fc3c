package com.rsa.jsafe.provider;

/** A PKCS#11 attribute (CKA_ code) with a boolean value, for key generation. */
public class PKCS11KeyAttribute {

    private final int attributeId;
    private final boolean value;

    /**
     * attributeId is a CKA_ code. Nothing checks that the attribute takes a boolean.
     */
    public PKCS11KeyAttribute(int attributeId, boolean value) {
        this.attributeId = attributeId;
        this.value = value;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public boolean getValue() {
        return value;
    }
}
