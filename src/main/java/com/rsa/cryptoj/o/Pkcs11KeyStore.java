/*
 * Presents a PKCS #11 token as a KeyStore by querying the token on every call instead of keeping a
 * copy. Keys are searched by label over RSA, DSA and EC in that order, and certificates by ID or
 * label. A key's certificate is the one with the key's ID. Setting an entry uses the alias as
 * label and, as UTF-8 bytes, as ID, and that shared ID later pairs key and certificate. Token
 * errors become SecurityException where the signature allows no checked exception, and
 * KeyStoreException where it does.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.Pkcs11HardwareStore;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * KeyStore "PKCS11": the private keys and certificates on the token of the provider's session,
 * each entry named by its label. A key's chain is the certificate with the key's ID. Entries are
 * written to the token as they are set; load and store do nothing.
 */
public final class Pkcs11KeyStore extends KeyStoreSpi {
    /**
     * Key algorithms searched, in this order; a key of any other algorithm is invisible to lookup,
     * listing and deletion.
     */
    private static final String[] KEY_ALGS = {"RSA", "DSA", "EC"};
    private final Pkcs11HardwareStore store;

    Pkcs11KeyStore(FipsContext fipsContext, List<DeviceType> deviceTypes, CryptoModule cm) {
        this.store = new Pkcs11HardwareStore(fipsContext, deviceTypes, cm);
    }

    /**
     * A found key with its token ID, kept so that the chain lookup can match the certificate by
     * ID.
     */
    private record Found(Key key, byte[] id) {
    }

    /** The private key labelled alias and its ID, or null. */
    private Found findKey(String alias) {
        // Returns the first key of the first algorithm that has one with this label, so if an RSA
        // key and an EC key share a label, the RSA key wins.
        try {
            for (String alg : KEY_ALGS) {
                HardwareIterator<Key> it = store.engineKeyIterator(new PKCS11KeyIteratorParameters(alg, null, alias));
                if (it.hasNext()) {
                    return new Found(it.next(), it.getId());
                }
            }
            return null;
        } catch (HardwareStoreException e) {
            throw new SecurityException(e);
        }
    }

    private HardwareIterator<Certificate> certs(byte[] id, String alias) throws HardwareStoreException {
        return store.engineCertificateIterator(new PKCS11CertIteratorParameters(id, alias));
    }

    private Set<String> labels() {
        // Insertion order puts key labels before certificate labels, and the set keeps one alias
        // when a key and its certificate share a label.
        Set<String> labels = new LinkedHashSet<>();
        try {
            for (String alg : KEY_ALGS) {
                HardwareIterator<Key> it = store.engineKeyIterator(new PKCS11KeyIteratorParameters(alg, null, null));
                while (it.hasNext()) {
                    it.next();
                    labels.add(it.getLabel());
                }
            }
            HardwareIterator<Certificate> it = certs(null, null);
            while (it.hasNext()) {
                it.next();
                labels.add(it.getLabel());
            }
        } catch (HardwareStoreException e) {
            throw new SecurityException(e);
        }
        // Unlabelled objects give null labels, which are dropped so that they are neither listed
        // nor counted.
        labels.remove(null);
        return labels;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Found found = findKey(alias);
        return found == null ? null : found.key();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // The chain holds at most one certificate, the first with the key's ID. It is null when
        // the alias names no key or no such certificate exists.
        Found key = findKey(alias);
        if (key == null) {
            return null;
        }
        try {
            HardwareIterator<Certificate> it = certs(key.id(), null);
            return it.hasNext() ? new Certificate[] {it.next()} : null;
        } catch (HardwareStoreException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // A key's certificate comes first. Otherwise a certificate labelled with the alias is
        // looked up, which covers entries that hold only a certificate.
        Certificate[] chain = engineGetCertificateChain(alias);
        if (chain != null) {
            return chain[0];
        }
        try {
            HardwareIterator<Certificate> it = certs(null, alias);
            return it.hasNext() ? it.next() : null;
        } catch (HardwareStoreException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // The token supplies no creation date, so the result is always null.
        return null;
    }

    /** The key and the chain's first certificate are stored with the alias as label and ID. */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // The alias doubles as ID, so alias k1 stores the ID bytes 0x6B 0x31 on both key and
        // certificate, which engineGetCertificateChain later pairs.
        byte[] id = alias.getBytes(StandardCharsets.UTF_8);
        try {
            store.setKey(id, alias, key);
            // Only the chain's first certificate is written; the rest of the chain and the
            // password are not used.
            if (chain != null && chain.length > 0) {
                store.setCertificate(id, alias, chain[0]);
            }
        } catch (HardwareStoreException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Only Key objects can be written, and encoded key bytes are always refused.
        throw new KeyStoreException("Encoded keys cannot be stored on the token.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            store.setCertificate(alias.getBytes(StandardCharsets.UTF_8), alias, cert);
        } catch (HardwareStoreException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // Removes every key of the three algorithms and every certificate that carries the label,
        // not only the first match.
        try {
            for (String alg : KEY_ALGS) {
                HardwareIterator<Key> keys = store.engineKeyIterator(new PKCS11KeyIteratorParameters(alg, null, alias));
                while (keys.hasNext()) {
                    keys.removeNext();
                }
            }
            HardwareIterator<Certificate> certs = certs(null, alias);
            while (certs.hasNext()) {
                certs.removeNext();
            }
        } catch (HardwareStoreException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        // Aliases, membership and size each rescan the token through labels.
        return Collections.enumeration(labels());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return labels().contains(alias);
    }

    @Override
    public int engineSize() {
        return labels().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return findKey(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // True only for a label that has no key but does have a certificate.
        return !engineIsKeyEntry(alias) && engineGetCertificate(alias) != null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Compares each token certificate with equals and returns the label of the first equal
        // one, or null after a full scan without a match.
        try {
            HardwareIterator<Certificate> it = certs(null, null);
            while (it.hasNext()) {
                if (it.next().equals(cert)) {
                    return it.getLabel();
                }
            }
            return null;
        } catch (HardwareStoreException e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Nothing is written, because entries reach the token as they are set.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    /**
     * Nothing is read, because the token is queried on each call.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
