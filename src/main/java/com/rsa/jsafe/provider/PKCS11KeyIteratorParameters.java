package com.rsa.jsafe.provider;

/** Selects the private keys of an algorithm on a PKCS#11 token; a null ID or label matches any. */
public class PKCS11KeyIteratorParameters implements HardwareStore.KeyIteratorParameters {

    private final String alg;
    private final byte[] id;
    private final String label;

    public PKCS11KeyIteratorParameters(String alg, byte[] id, String label) {
        // alg is stored as given, null included.
        this.alg = alg;
        // The ID is copied in and out, so the selection cannot change after construction.
        this.id = id == null ? null : id.clone();
        this.label = label;
    }

    public String getAlg() {
        return alg;
    }

    public byte[] getId() {
        return id == null ? null : id.clone();
    }

    public String getLabel() {
        return label;
    }
}
