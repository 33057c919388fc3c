/*
 * Exposes the keys and certificates held on a PKCS#11 device through the HardwareStore SPI:
 * iterating with filters on algorithm, ID and label, deleting entries while iterating, and writing
 * new private keys and certificates. The iterators wrap native iterators from the module's native
 * key builder. Each keeps the last native object it returned so that getId, getLabel and remove
 * can act on it. Native CryptoException failures become SecurityException inside iterators and
 * HardwareStoreException in the store methods.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.ncm.cert.NativeCert;
import com.rsa.crypto.ncm.cert.NativeCertIterator;
import com.rsa.crypto.ncm.key.NativeKey;
import com.rsa.crypto.ncm.key.NativeKeyBuilder;
import com.rsa.crypto.ncm.key.NativeKeyIterator;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.HardwareStoreSpi;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.NoSuchElementException;

public class Pkcs11HardwareStore extends HardwareStoreSpi {
    /**
     * Passed to the certificate cache when decoding certificates found on the device.
     */
    private final FipsContext provider;
    private final List<DeviceType> attributes;
    /**
     * Kept as given, possibly a CheckedCryptoModule wrapper, and used to build and convert keys in
     * setKey and to wrap found keys.
     */
    private final CryptoModule cryptoModule;
    /**
     * Taken from the unwrapped module, because finding and creating native objects needs
     * NativeKeyBuilder methods.
     */
    private final NativeKeyBuilder keyBuilder;

    /**
     * certs becomes null once iteration is exhausted or stopped; current holds the certificate
     * last returned by next and is null before the first next and after remove, removeNext or
     * stop.
     */
    private class CertificateIterator implements HardwareIterator<Certificate> {
        private NativeCertIterator certs;
        private NativeCert current = null;

        public CertificateIterator(NativeCertIterator certs) {
            this.certs = certs;
        }

        @Override
        public synchronized boolean hasNext() {
            // When the native iterator reports no more entries it is cleared and dropped here, so
            // later calls return false without touching the device.
            if (this.certs == null) {
                return false;
            }
            try {
                boolean hasNext = this.certs.hasNext();
                if (!hasNext) {
                    this.certs.clearSensitiveData();
                    this.certs = null;
                }
                return hasNext;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to check for next certificate.", e);
            }
        }

        public synchronized Certificate nextCertificate() {
            try {
                // The previous native certificate is cleared before advancing, so at most one is
                // held at a time and getId and getLabel always refer to the latest next.
                if (this.current != null) {
                    this.current.clearSensitiveData();
                    this.current = null;
                }
                if (this.certs != null) {
                    this.current = this.certs.next();
                    // The returned Certificate is decoded from the DER bytes through the shared
                    // cache, while the native object stays in current for getId, getLabel and
                    // remove.
                    return CertificateCache.getCached(Pkcs11HardwareStore.this.provider, CipherType.DEFAULT, ByteBuffer.wrap(this.current.getEncoded()));
                }
                throw new NoSuchElementException();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to get next certificate.", e);
            } catch (CertificateException e2) {
                throw new SecurityException("Failed to decode the found certificate.", e2);
            }
        }

        @Override
        public synchronized void remove() {
            // Deletes the certificate last returned by next; because current is then null, a
            // second remove throws IllegalStateException until next is called again.
            if (this.current != null) {
                try {
                    this.current.deleteCertFromDevice();
                    this.current.clearSensitiveData();
                    this.current = null;
                } catch (CryptoException e) {
                    throw new SecurityException("Failed to remove certificate from the device.", e);
                }
            } else {
                throw new IllegalStateException("No certificate to remove.");
            }
        }

        @Override
        public synchronized void removeNext() {
            try {
                // Advances and deletes the following certificate without returning it; current is
                // left null, so getId and getLabel throw afterwards.
                if (this.current != null) {
                    this.current.clearSensitiveData();
                    this.current = null;
                }
                if (this.certs != null) {
                    NativeCert next = this.certs.next();
                    next.deleteCertFromDevice();
                    next.clearSensitiveData();
                    return;
                }
                throw new NoSuchElementException();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to remove next certificate.", e);
            }
        }

        @Override
        public synchronized byte[] getId() {
            if (this.current != null) {
                try {
                    return this.current.getCertID();
                } catch (CryptoException e) {
                    throw new SecurityException("Failed to retrieve the PKCS #11 certificate ID.", e);
                }
            } else {
                throw new IllegalStateException("No certificate available.");
            }
        }

        @Override
        public synchronized String getLabel() {
            if (this.current != null) {
                try {
                    return this.current.getCertLabel();
                } catch (CryptoException e) {
                    throw new SecurityException("Failed to retrieve the PKCS #11 certificate label.", e);
                }
            } else {
                throw new IllegalStateException("No certificate available.");
            }
        }

        @Override
        public synchronized void stop() {
            // Frees both native objects; after stop, hasNext returns false and next throws
            // NoSuchElementException.
            if (this.current != null) {
                this.current.clearSensitiveData();
                this.current = null;
            }
            if (this.certs != null) {
                this.certs.clearSensitiveData();
                this.certs = null;
            }
        }

        @Override
        public Certificate next() {
            return nextCertificate();
        }
    }

    /**
     * Keys found on the device are turned into JCA keys for the algorithm given at creation;
     * current is the last native key handed out.
     */
    private class KeyIterator implements HardwareIterator<Key> {
        private NativeKeyIterator keys;
        private final String algorithm;
        private NativeKey current = null;

        public KeyIterator(NativeKeyIterator keys, String algorithm) {
            this.keys = keys;
            this.algorithm = algorithm;
        }

        @Override
        public synchronized boolean hasNext() {
            if (this.keys == null) {
                return false;
            }
            try {
                boolean hasNext = this.keys.hasNext();
                if (!hasNext) {
                    this.keys.clearSensitiveData();
                    this.keys = null;
                }
                return hasNext;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to check for next key.", e);
            }
        }

        public synchronized Key nextKey() {
            try {
                // Unlike the certificate iterator, the previous native key is not cleared here,
                // because it was passed to KeyObjectFactory for the Key already returned.
                this.current = null;
                if (this.keys != null) {
                    this.current = this.keys.next();
                } else {
                    throw new NoSuchElementException();
                }
            } catch (CryptoException e) {
                throw new SecurityException("Failed to get next key.", e);
            }
            // The native key is cast to the module's PrivateKey type, so the factory builds a
            // private key of the iterator's algorithm.
            return KeyObjectFactory.createPrivateKey(this.algorithm, (com.rsa.crypto.PrivateKey) this.current, Pkcs11HardwareStore.this.cryptoModule);
        }

        @Override
        public synchronized void remove() {
            if (this.current != null) {
                try {
                    // The key is deleted from the device but not cleared, since the caller's Key
                    // was built from this native object.
                    this.current.deleteKeyFromDevice();
                    this.current = null;
                } catch (CryptoException e) {
                    throw new SecurityException("Failed to remove key from the device.", e);
                }
            } else {
                throw new IllegalStateException("No key to remove.");
            }
        }

        @Override
        public synchronized void removeNext() {
            try {
                this.current = null;
                if (this.keys != null) {
                    NativeKey next = this.keys.next();
                    next.deleteKeyFromDevice();
                    ((com.rsa.crypto.PrivateKey) next).clearSensitiveData();
                    return;
                }
                throw new NoSuchElementException();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to remove next key.", e);
            }
        }

        @Override
        public synchronized byte[] getId() {
            if (this.current != null) {
                try {
                    return this.current.getKeyID();
                } catch (CryptoException e) {
                    throw new SecurityException("Failed to retrieve the PKCS #11 key ID.", e);
                }
            } else {
                throw new IllegalStateException("No key available.");
            }
        }

        @Override
        public synchronized String getLabel() {
            if (this.current != null) {
                try {
                    return this.current.getKeyLabel();
                } catch (CryptoException e) {
                    throw new SecurityException("Failed to retrieve the PKCS #11 key label.", e);
                }
            } else {
                throw new IllegalStateException("No key available.");
            }
        }

        @Override
        public synchronized void stop() {
            // current is dropped without clearing, for the same reason as in nextKey; only the
            // native iterator is cleared.
            this.current = null;
            if (this.keys != null) {
                this.keys.clearSensitiveData();
                this.keys = null;
            }
        }

        @Override
        public Key next() {
            return nextKey();
        }
    }

    public Pkcs11HardwareStore(FipsContext fipsContext, List<DeviceType> list, CryptoModule module) {
        this.provider = fipsContext;
        this.attributes = list;
        this.cryptoModule = module;
        // Only the key builder comes from the delegate; cryptoModule keeps the wrapper, and a
        // builder that is not native fails the cast with ClassCastException.
        if (module instanceof CheckedCryptoModule) {
            module = ((CheckedCryptoModule) module).getDelegate();
        }
        this.keyBuilder = (NativeKeyBuilder) module.getKeyBuilder();
    }

    @Override
    public synchronized HardwareIterator<Key> engineKeyIterator(HardwareStore.KeyIteratorParameters keyIteratorParameters) throws HardwareStoreException {
        if (keyIteratorParameters instanceof PKCS11KeyIteratorParameters) {
            PKCS11KeyIteratorParameters params = (PKCS11KeyIteratorParameters) keyIteratorParameters;
            try {
                // The algorithm filters the device search and also decides which key class each
                // found key is wrapped in.
                return new KeyIterator(this.keyBuilder.findKeys(params.getAlg(), params.getId(), params.getLabel()), params.getAlg());
            } catch (CryptoException e) {
                throw new HardwareStoreException("Failed to initialize key iterator.", e);
            }
        } else {
            throw new IllegalArgumentException("Unknown parameter type");
        }
    }

    @Override
    public synchronized HardwareIterator<Certificate> engineCertificateIterator(HardwareStore.CertIteratorParameters certIteratorParameters) throws HardwareStoreException {
        if (certIteratorParameters instanceof PKCS11CertIteratorParameters) {
            PKCS11CertIteratorParameters params = (PKCS11CertIteratorParameters) certIteratorParameters;
            try {
                // Certificates are searched by ID and label only; there is no algorithm filter.
                return new CertificateIterator(this.keyBuilder.findCertificates(params.getId(), params.getLabel()));
            } catch (CryptoException e) {
                throw new HardwareStoreException("Failed to initialize key iterator.", e);
            }
        } else {
            throw new IllegalArgumentException("Unknown parameter type");
        }
    }

    @Override
    public synchronized void setKey(byte[] id, String label, Key key) throws HardwareStoreException {
        try {
            if (key instanceof PrivateKey) {
                com.rsa.crypto.PrivateKey privateKey = null;
                try {
                    KeyBuilder builder = this.cryptoModule.getKeyBuilder();
                    // A key already backed by a native key is converted into this module; if
                    // conversion yields null, a clone is stored instead, so clearing in the
                    // finally block never touches the caller's native key.
                    if (key instanceof NativePrivateKeyHolder) {
                        com.rsa.crypto.PrivateKey wrapped = ((NativePrivateKeyHolder) key).getNativeKey();
                        privateKey = (com.rsa.crypto.PrivateKey) KeyAttributes.convertKey(wrapped, this.cryptoModule);
                        if (privateKey == null) {
                            privateKey = (com.rsa.crypto.PrivateKey) wrapped.clone();
                        }
                    } else if (key instanceof RSAPrivateKey) {
                        if (key instanceof RSAPrivateCrtKey) {
                            RSAPrivateCrtKey rsaCrtKey = (RSAPrivateCrtKey) key;
                            // The CRT form carries every RSA component so the device gets the full
                            // key; the non-CRT form below carries only modulus and private
                            // exponent.
                            privateKey = builder.newRSAPrivateKey(ByteUtils.toBytes(rsaCrtKey.getModulus()), ByteUtils.toBytes(rsaCrtKey.getPublicExponent()), ByteUtils.toBytes(rsaCrtKey.getPrivateExponent()), ByteUtils.toBytes(rsaCrtKey.getPrimeP()), ByteUtils.toBytes(rsaCrtKey.getPrimeQ()), ByteUtils.toBytes(rsaCrtKey.getPrimeExponentP()), ByteUtils.toBytes(rsaCrtKey.getPrimeExponentQ()), ByteUtils.toBytes(rsaCrtKey.getCrtCoefficient()), null);
                        } else {
                            RSAPrivateKey rsaKey = (RSAPrivateKey) key;
                            privateKey = builder.newRSAPrivateKey(ByteUtils.toBytes(rsaKey.getModulus()), ByteUtils.toBytes(rsaKey.getPrivateExponent()));
                        }
                    } else if (key instanceof DSAPrivateKey) {
                        DSAPrivateKey dsaKey = (DSAPrivateKey) key;
                        // The DSA key is rebuilt together with its P, Q and G domain parameters.
                        PQGParams pqgParams = builder.newPQGParams(ByteUtils.toBytes(dsaKey.getParams().getP()), ByteUtils.toBytes(dsaKey.getParams().getQ()), ByteUtils.toBytes(dsaKey.getParams().getG()));
                        privateKey = builder.newDSAPrivateKey(ByteUtils.toBytes(dsaKey.getX()), pqgParams);
                    } else if (key instanceof ECPrivateKey) {
                        ECPrivateKey ecKey = (ECPrivateKey) key;
                        ECParams ecParams = EcKeyFactory.toEcParams(ecKey.getParams(), builder);
                        privateKey = builder.newECPrivateKey(ByteUtils.toBytes(ecKey.getS()), ecParams);
                    } else {
                        // This exception is not a CryptoException, so it skips the catch below and
                        // is rethrown unchanged by the outer handler.
                        throw new HardwareStoreException("Unknown key type.");
                    }
                    // The cast assumes the module's key builder produces native keys; ID and label
                    // are set only when given, before store writes the key to the device.
                    NativeKey nativeKey = (NativeKey) privateKey;
                    if (id != null) {
                        nativeKey.setKeyID(id);
                    }
                    if (label != null) {
                        nativeKey.setKeyLabel(label);
                    }
                    nativeKey.store();
                } catch (CryptoException e) {
                    throw new HardwareStoreException("Failed to save key.", e);
                } finally {
                    if (privateKey != null) {
                        // The temporary module key is cleared after storing and after a failure
                        // alike.
                        privateKey.clearSensitiveData();
                    }
                }
            } else {
                throw new HardwareStoreException("Must be a private key.");
            }
        } catch (Throwable th) {
            // Any throwable, including the HardwareStoreException raised above, leaves unchanged;
            // rethrow avoids wrapping it even though this catch takes Throwable.
            throw rethrow(th);
        }
    }

    @Override
    public synchronized void setCertificate(byte[] id, String label, Certificate certificate) throws HardwareStoreException {
        NativeCert nativeCert = null;
        byte[] encoded;
        try {
            // Encoding errors are reported before any native object is created, so there is
            // nothing to clear.
            encoded = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new HardwareStoreException("Failed to encode certificate.", e);
        }
        try {
            // The whole DER encoding is passed, offset 0 to its full length.
            nativeCert = this.keyBuilder.newCertificate(encoded, 0, encoded.length);
            if (id != null) {
                nativeCert.setCertID(id);
            }
            if (label != null) {
                nativeCert.setCertLabel(label);
            }
            nativeCert.store();
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to store cert to the device.", e);
        } finally {
            if (nativeCert != null) {
                // The native certificate is cleared whether storing succeeded or failed.
                nativeCert.clearSensitiveData();
            }
        }
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type lets callers write throw
        // rethrow(th) so the compiler treats the call as ending that path.
        throw (T) thrown;
    }
}
