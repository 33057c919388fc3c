package com.rsa.cryptoj.cmp;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.List;

/**
 * Parses a DER CRL, the CRL counterpart of CertificateCache. The library has no CRL class of its
 * own, so the JDK's X.509 CRL ("SUN") is used; it verifies through the installed providers.
 */
public final class CrlParser {

    private CrlParser() {
    }

    /**
     * The CRL is parsed by the JDK factory without the given context or devices.
     */
    public static X509CRL parse(final FipsContext context, final List<DeviceType> deviceTypes, final byte[] encoded)
            throws CRLException {
        try {
            // Needs the "SUN" provider; a missing provider or factory becomes a CRLException.
            return (X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(new ByteArrayInputStream(encoded));
        } catch (CRLException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }
}
