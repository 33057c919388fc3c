package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.cert.Certificate;

/** The service provider interface of {@link HardwareStore}. */
public abstract class HardwareStoreSpi {

    /**
     * params arrive from HardwareStore unchanged, so an implementation receives whatever parameter
     * class the caller built.
     */
    public abstract HardwareIterator<Key> engineKeyIterator(HardwareStore.KeyIteratorParameters params)
            throws HardwareStoreException;

    /**
     * The same holds for certificate parameters.
     */
    public abstract HardwareIterator<Certificate> engineCertificateIterator(
            HardwareStore.CertIteratorParameters params) throws HardwareStoreException;

    /** Stores a private key on the device under the given ID and label (either may be null). */
    public abstract void setKey(byte[] id, String label, Key key) throws HardwareStoreException;

    /** Stores a certificate on the device under the given ID and label (either may be null). */
    public abstract void setCertificate(byte[] id, String label, Certificate cert) throws HardwareStoreException;
}
