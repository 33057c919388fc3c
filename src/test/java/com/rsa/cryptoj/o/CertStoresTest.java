/*
 * Checks that the provider's Collection and LDAP certificate stores give the same answers to the
 * same certificate and CRL queries. A one-time setup installs the provider and parses a CA
 * certificate, an end-entity certificate and a CRL from encodings held by another test class. Both
 * tests pass a store built over those three objects to one shared helper, so the two store types
 * are held to identical results. The LDAP test first publishes the encodings in an in-memory
 * directory on a local port and shuts the directory down afterwards.
 */
package com.rsa.cryptoj.o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.cryptoj.cmp.X509CertFactoryTest;
import com.rsa.jsafe.provider.JsafeJCE;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CertStores "Collection" and "LDAP" of the provider; the LDAP store reads a local in-memory directory. */
class CertStoresTest {

    /**
     * Set once in install and shared by both tests; the CA's subject is also the issuer that the
     * CRL query looks up.
     */
    private static X509Certificate ca;
    private static X509Certificate ee;
    private static X509CRL crl;

    @BeforeAll
    static void install() throws Exception {
        Security.addProvider(new JsafeJCE());
        // The objects come from the provider's own certificate factory, so each store is filled
        // with the provider's certificate and CRL objects.
        final CertificateFactory cf = CertificateFactory.getInstance("X.509", "JsafeJCE");
        ca = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(X509CertFactoryTest.der(X509CertFactoryTest.CA)));
        ee = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(X509CertFactoryTest.der(X509CertFactoryTest.EE)));
        crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(X509CertFactoryTest.der(X509CertFactoryTest.CRL)));
    }

    /** The end entity by subject, and the CRL by its issuer, the CA. */
    private static void assertFinds(final CertStore store) throws Exception {
        final X509CertSelector certs = new X509CertSelector();
        certs.setSubject(ee.getSubjectX500Principal());
        // Copying the result into a list makes equality check two things: that exactly one
        // certificate matched and that it is the end entity. A store that also returned the CA
        // would fail here.
        assertEquals(List.of(ee), new ArrayList<>(store.getCertificates(certs)));
        final X509CRLSelector crls = new X509CRLSelector();
        crls.addIssuer(ca.getSubjectX500Principal());
        assertEquals(List.of(crl), new ArrayList<>(store.getCRLs(crls)));
        // Reusing the selector with an unknown subject shows that the store filters its contents
        // rather than returning all of them.
        certs.setSubject(new X500Principal("CN=nobody"));
        assertTrue(store.getCertificates(certs).isEmpty());
    }

    @Test
    void collectionStoreSelectsFromItsCollection() throws Exception {
        assertFinds(CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(ca, ee, crl)), "JsafeJCE"));
        // The Collection type must refuse LDAP parameters with InvalidAlgorithmParameterException
        // rather than build a store.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> CertStore.getInstance("Collection", new LDAPCertStoreParameters(), "JsafeJCE"));
    }

    @Test
    void ldapStoreReadsCertificatesAndCrlsOfAnEntry() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("cn=EE", "cn=CA");
        // Schema checking is switched off, so the entries can carry the binary certificate
        // attributes without being validated against a schema.
        config.setSchema(null);
        // Port 0 lets the system pick a free port; the real port is read back through
        // getListenPort when the store parameters are built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The end entity is held only under userCertificate, while the CA entry holds both the CA
        // certificate and the CRL. The certificate query therefore has to skip the CA certificate,
        // and the CRL query has to read the CA entry.
        server.add("cn=EE", new Attribute("objectClass", "person"), new Attribute("cn", "EE"),
                new Attribute("userCertificate;binary", ee.getEncoded()));
        server.add("cn=CA", new Attribute("objectClass", "person"), new Attribute("cn", "CA"),
                new Attribute("cACertificate;binary", ca.getEncoded()),
                new Attribute("certificateRevocationList;binary", crl.getEncoded()));
        server.startListening();
        try {
            final CertStoreParameters params = new LDAPCertStoreParameters("127.0.0.1", server.getListenPort());
            assertFinds(CertStore.getInstance("LDAP", params, "JsafeJCE"));
        } finally {
            // Shutting down in finally releases the listener even when an assertion fails; passing
            // true also closes client connections that are still open.
            server.shutDown(true);
        }
    }
}
