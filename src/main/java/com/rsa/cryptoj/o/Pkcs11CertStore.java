/*
 * Answers CertStore queries by walking every certificate on the PKCS #11 token, filtered by the
 * caller's selector. The walk goes through a hardware store that is built once in the constructor.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.Pkcs11HardwareStore;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** CertStore "PKCS11": the certificates on the token of the provider's session; it holds no CRLs. */
public final class Pkcs11CertStore extends CertStoreSpi {
    private final Pkcs11HardwareStore store;

    Pkcs11CertStore(CertStoreParameters params, FipsContext fipsContext, List<DeviceType> deviceTypes, CryptoModule cm)
            throws InvalidAlgorithmParameterException {
        super(params);
        this.store = new Pkcs11HardwareStore(fipsContext, deviceTypes, cm);
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        List<Certificate> found = new ArrayList<>();
        try {
            // Neither an ID nor a label is given, and each returned certificate is tested against
            // the selector; a null selector keeps them all.
            HardwareIterator<Certificate> it = store.engineCertificateIterator(new PKCS11CertIteratorParameters(null, null));
            while (it.hasNext()) {
                Certificate cert = it.next();
                if (selector == null || selector.match(cert)) {
                    found.add(cert);
                }
            }
        } catch (HardwareStoreException | SecurityException e) {
            // Store failures and security errors both become the one checked exception that this
            // method declares.
            throw new CertStoreException(e);
        }
        return found;
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) {
        // Returns an empty list for any selector.
        return Collections.emptyList();
    }
}
