/*
 * Serves certificates and CRLs from an LDAP server, which is set by host and port. Each read opens
 * a new JNDI context for one entry, fetches only the requested binary attributes, and closes the
 * context. Certificate bytes are parsed through CertificateCache and CRL bytes through CrlParser,
 * and each result is kept only if the selector matches it. One value that cannot be parsed aborts
 * the whole call with a CertStoreException, discarding any matches already found.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.CertificateCache;
import com.rsa.cryptoj.cmp.CrlParser;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.SystemSettings;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

/**
 * CertStore "LDAP": reads the certificates of the entry named by an X509CertSelector's subject
 * (userCertificate, cACertificate) and the CRLs of the entries named by an X509CRLSelector's
 * issuers (certificateRevocationList, authorityRevocationList), then applies the selector.
 * Other selectors give nothing, as no entry is named. Connecting waits com.rsa.cryptoj.connect.timeout at most.
 */
public final class LdapCertStore extends CertStoreSpi {
    /**
     * With the ";binary" option the JNDI LDAP provider returns values as byte arrays, which is the
     * only value type read keeps.
     */
    private static final String[] CERT_ATTRS = {"userCertificate;binary", "cACertificate;binary"};
    private static final String[] CRL_ATTRS = {"certificateRevocationList;binary", "authorityRevocationList;binary"};

    private final FipsContext fipsContext;
    private final List<DeviceType> deviceTypes;
    private final String url;

    LdapCertStore(CertStoreParameters params, FipsContext fipsContext, List<DeviceType> deviceTypes)
            throws InvalidAlgorithmParameterException {
        super(params);
        if (!(params instanceof LDAPCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("LDAP CertStore needs LDAPCertStoreParameters");
        }
        LDAPCertStoreParameters p = (LDAPCertStoreParameters) params;
        this.fipsContext = fipsContext;
        this.deviceTypes = deviceTypes;
        this.url = "ldap://" + p.getServerName() + ":" + p.getPort();
    }

    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        List<Certificate> found = new ArrayList<>();
        // A selector that is not an X509CertSelector, or that has no subject, gives an empty list
        // without contacting the server.
        X500Principal subject = selector instanceof X509CertSelector ? ((X509CertSelector) selector).getSubject() : null;
        if (subject != null) {
            // Both certificate attributes are read together, and a value stored twice is returned
            // twice if it matches.
            for (byte[] der : read(subject, CERT_ATTRS)) {
                try {
                    Certificate cert = CertificateCache.getCached(fipsContext, deviceTypes, ByteBuffer.wrap(der));
                    if (selector.match(cert)) {
                        found.add(cert);
                    }
                } catch (GeneralSecurityException | RuntimeException e) {
                    throw new CertStoreException("Invalid certificate in " + subject, e);
                }
            }
        }
        return found;
    }

    @Override
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
        List<CRL> found = new ArrayList<>();
        // getIssuers is null when no issuer criterion is set; the result is then empty and no
        // server is contacted.
        Collection<X500Principal> issuers = selector instanceof X509CRLSelector ? ((X509CRLSelector) selector).getIssuers() : null;
        if (issuers != null) {
            // Each issuer is read over its own connection.
            for (X500Principal issuer : issuers) {
                for (byte[] der : read(issuer, CRL_ATTRS)) {
                    try {
                        CRL crl = CrlParser.parse(fipsContext, deviceTypes, der);
                        if (selector.match(crl)) {
                            found.add(crl);
                        }
                    } catch (GeneralSecurityException | RuntimeException e) {
                        throw new CertStoreException("Invalid CRL in " + issuer, e);
                    }
                }
            }
        }
        return found;
    }

    /** The binary values of the attributes of one entry; none when the entry does not exist. */
    private List<byte[]> read(X500Principal dn, String[] attrIds) throws CertStoreException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        // The connect timeout from SystemSettings is passed as a string in the JNDI
        // connect-timeout property.
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(SystemSettings.getConnectTimeout()));
        List<byte[]> values = new ArrayList<>();
        try {
            LdapContext ctx = new InitialLdapContext(env, null);
            try {
                // The principal's RFC 2253 name is parsed as an LdapName, and only the listed
                // attributes are requested.
                Attributes attrs = ctx.getAttributes(new LdapName(dn.getName()), attrIds);
                for (NamingEnumeration<? extends Attribute> e = attrs.getAll(); e.hasMore();) {
                    for (NamingEnumeration<?> v = e.next().getAll(); v.hasMore();) {
                        Object value = v.next();
                        // Values that are not byte arrays are skipped.
                        if (value instanceof byte[]) {
                            values.add((byte[]) value);
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                return values;
            } finally {
                // The context is closed whether the read succeeds or fails.
                ctx.close();
            }
        } catch (NamingException e) {
            throw new CertStoreException(e);
        }
        return values;
    }
}
