/*
 * Serves certificates and CRLs from the collection held by a CollectionCertStoreParameters. The
 * constructor takes that collection, and each query walks it in order, keeping objects of the
 * requested type that the selector matches. Objects of other types in the collection are skipped.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.FipsContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** CertStore "Collection": the certificates and CRLs of a CollectionCertStoreParameters that a selector matches. */
public final class CollectionCertStore extends CertStoreSpi {
    /**
     * Set once from the parameters and walked in full on every query.
     */
    private final Collection<?> collection;

    CollectionCertStore(CertStoreParameters params, FipsContext fipsContext) throws InvalidAlgorithmParameterException {
        super(params);
        // Any other CertStoreParameters type is rejected before a collection is read.
        if (!(params instanceof CollectionCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("Collection CertStore needs CollectionCertStoreParameters");
        }
        this.collection = ((CollectionCertStoreParameters) params).getCollection();
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) {
        List<Certificate> found = new ArrayList<>();
        for (Object o : collection) {
            // A null selector matches everything, so every Certificate in the collection is
            // returned.
            if (o instanceof Certificate && (selector == null || selector.match((Certificate) o))) {
                found.add((Certificate) o);
            }
        }
        // A new list is built on each call, and it is empty when nothing matches.
        return found;
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) {
        List<CRL> found = new ArrayList<>();
        for (Object o : collection) {
            // Same walk as for certificates, but with the CRL type and selector.
            if (o instanceof CRL && (selector == null || selector.match((CRL) o))) {
                found.add((CRL) o);
            }
        }
        return found;
    }
}
