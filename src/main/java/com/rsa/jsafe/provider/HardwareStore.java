package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;

/** Reads and writes the keys and certificates held on a device, such as a PKCS#11 token. */
public class HardwareStore {

    /** Selects the keys to iterate over. */
    public interface KeyIteratorParameters {
    }

    /** Selects the certificates to iterate over. */
    public interface CertIteratorParameters {
    }

    private final HardwareStoreSpi spi;

    /**
     * Protected, so only getInstance or a subclass binds a store to its SPI.
     */
    protected HardwareStore(HardwareStoreSpi spi) {
        this.spi = spi;
    }

    /** The store of the given type ("PKCS11") from the provider's "HardwareStore" services. */
    public static HardwareStore getInstance(String type, Provider provider) throws NoSuchAlgorithmException {
        // Only services of type "HardwareStore" are searched. Other service types with the same
        // algorithm name are not.
        Provider.Service service = provider.getService("HardwareStore", type);
        if (service == null) {
            throw new NoSuchAlgorithmException("No HardwareStore " + type + " in " + provider.getName());
        }
        // The service's object must be a HardwareStoreSpi, or the cast throws ClassCastException.
        return new HardwareStore((HardwareStoreSpi) service.newInstance(null));
    }

    public HardwareIterator<Key> keyIterator(KeyIteratorParameters params) throws HardwareStoreException {
        // Each call delegates straight to the SPI. This class keeps no state besides it.
        return spi.engineKeyIterator(params);
    }

    public HardwareIterator<Certificate> certificateIterator(CertIteratorParameters params)
            throws HardwareStoreException {
        return spi.engineCertificateIterator(params);
    }

    public void setKey(byte[] id, String label, Key key) throws HardwareStoreException {
        spi.setKey(id, label, key);
    }

    public void setCertificate(byte[] id, String label, Certificate cert) throws HardwareStoreException {
        spi.setCertificate(id, label, cert);
    }
}
