package com.rsa.jsafe.provider;

/** Selects certificates on a PKCS#11 token; a null ID or label matches any. */
public class PKCS11CertIteratorParameters implements HardwareStore.CertIteratorParameters {

    private final byte[] id;
    private final String label;

    public PKCS11CertIteratorParameters(byte[] id, String label) {
        // Copied in and out, so callers cannot change the selection after construction. Null stays
        // null.
        this.id = id == null ? null : id.clone();
        this.label = label;
    }

    public byte[] getId() {
        return id == null ? null : id.clone();
    }

    public String getLabel() {
        return label;
    }
}
