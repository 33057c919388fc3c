/*
 * Exercises the JsafeJCE X.509 certificate factory, comparing what it parses against the JDK's SUN
 * factory as a reference. The fixed CA, end-entity and CRL strings are plain Base64 of DER, turned
 * into DER by der and into PEM by pem. The tests read certificates from PEM and DER and check
 * their fields and signatures, reject malformed encodings, read a CRL and check revocation, and
 * encode certificate paths in PkiPath and PKCS7 form. install must run before any test, as it
 * registers the provider and creates factory.
 */
package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CertificateFactory "X.509" of the provider: certificates, CRLs and certificate paths. */
public class X509CertFactoryTest {

    /** An EC P-256 CA (openssl req -x509) and an end entity it issued, serial 2, revoked by the CRL. */
    public static final String CA = "MIIBgTCCASegAwIBAgIUZA4LfzzzbbTIrD1OZMjJwKKI1Y4wCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCQ0EwIBcNMjYxMjEzMjIzNjQxWhgPMjEyNjExMTkyMjM2NDFaMA0xCzAJBgNVBAMMAkNBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEN6rfwnwRAMluzuMP3BPUCtVCPJZ3gOk+/B6tBGR/jDnL5nFBzKvICYjYaDjMOk0otQJlAt8/2Je7cJAwc+OaE6NjMGEwHQYDVR0OBBYEFBn97SDpoAj79zB6YhJunkDMQW5HMB8GA1UdIwQYMBaAFBn97SDpoAj79zB6YhJunkDMQW5HMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMAoGCCqGSM49BAMCA0gAMEUCIQC7L7k6JaS2E/UN22DQChmNL14R+hRiXNlvcMsX2IOSIgIgQVzFo4ra6Nyzk3CuNQ2TSTKrExOC9zTGy9l92II1cMI=";
    public static final String EE = "MIIBxjCCAWygAwIBAgIBAjAKBggqhkjOPQQDAjANMQswCQYDVQQDDAJDQTAgFw0yNjEyMTMyMjM2NDFaGA8yMTI2MTExOTIyMzY0MVowDTELMAkGA1UEAwwCRUUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATWIPzAb71hqeWHRlh4Khn44AxUxp7UZJtgAs9mvvvYxWTtMGpc9N/feG1i8iif1UtvNys/nMBHkUMrDtMsM2xco4G6MIG3MAkGA1UdEwQCMAAwDgYDVR0PAQH/BAQDAgeAMBMGA1UdJQQMMAoGCCsGAQUFBwMCMBsGA1UdEQQUMBKCB2VlLnRlc3SBB2VlQHRlc3QwKAYDVR0fBCEwHzAdoBugGYYXaHR0cDovLzEyNy4wLjAuMS9jYS5jcmwwHQYDVR0OBBYEFEgQ/RfFgCjtkCK9TbxdP16KtHiQMB8GA1UdIwQYMBaAFBn97SDpoAj79zB6YhJunkDMQW5HMAoGCCqGSM49BAMCA0gAMEUCIHX546BY7wrWVaTuQWEIZRU7wVFhwPwhSsPKlQQoRIiYAiEA6BxN5A3vVmy39ynsuM+MvX7zYKzy3JxPft5MAWATN4s=";
    public static final String CRL = "MIG8MGQCAQEwCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCQ0EXDTI2MTIxMzIyMzcwMloYDzIxMjYxMTE5MjIzNzAyWjAUMBICAQIXDTI2MTIxMzIyMzcwMlqgDjAMMAoGA1UdFAQDAgEBMAoGCCqGSM49BAMCA0gAMEUCIQDbmL3KqM6xiDVA0S9ftpduoFJI+g6qKw3Kdv86GpsmgAIgO7aar2RWEQNVwef/7GHsCGpGWaA1NMGyZ2PEZIYvTlo=";

    /**
     * The provider's factory, null until install runs.
     */
    private static CertificateFactory factory;
    /**
     * Reference factory from the JDK's SUN provider, created at class load; jdk turns a lookup
     * failure into an AssertionError because a static initializer cannot throw a checked
     * exception.
     */
    private static final CertificateFactory JDK = jdk();

    @BeforeAll
    static void install() throws Exception {
        Security.addProvider(new JsafeJCE());
        factory = CertificateFactory.getInstance("X.509", "JsafeJCE");
    }

    private static CertificateFactory jdk() {
        try {
            return CertificateFactory.getInstance("X.509", "SUN");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] der(final String b64) {
        // The basic decoder fails on line breaks, so the constants must stay on one line.
        return Base64.getDecoder().decode(b64);
    }

    static String pem(final String b64) {
        // Breaks the Base64 after every 64 characters between the PEM markers; a 130-character
        // body, for example, becomes lines of 64, 64 and 2 characters.
        return "-----BEGIN CERTIFICATE-----\n" + b64.replaceAll("(.{64})", "$1\n") + "\n-----END CERTIFICATE-----\n";
    }

    @Test
    void readsPemAndDerCertificatesWithTheirFields() throws Exception {
        final List<X509Certificate> certs = new ArrayList<>();
        // Two PEM blocks in one stream; trim drops the final newline so the last block ends right
        // at its END marker, and both must still be read in order.
        for (Object c : factory.generateCertificates(new ByteArrayInputStream((pem(CA) + pem(EE).trim()).getBytes(StandardCharsets.US_ASCII)))) {
            certs.add((X509Certificate) c);
        }
        final X509Certificate ca = certs.get(0);
        final X509Certificate ee = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der(EE)));
        // The provider returns its own certificate class, not the JDK's.
        assertTrue(ee instanceof X509CertImpl);
        assertEquals(2, certs.size());
        // The same certificate read from PEM and from DER must be equal.
        assertEquals(certs.get(1), ee);
        final X509Certificate ref = (X509Certificate) JDK.generateCertificate(new ByteArrayInputStream(der(EE)));
        assertEquals(ref.getSubjectX500Principal(), ee.getSubjectX500Principal());
        assertEquals(ref.getIssuerX500Principal(), ee.getIssuerX500Principal());
        assertEquals(ref.getSerialNumber(), ee.getSerialNumber());
        assertEquals(3, ee.getVersion());
        assertEquals(ref.getNotAfter(), ee.getNotAfter());
        // Copied into ArrayLists so both sides compare as ordered lists whatever collection
        // classes the two factories return.
        assertEquals(new ArrayList<>(ref.getSubjectAlternativeNames()), new ArrayList<>(ee.getSubjectAlternativeNames()));
        assertArrayEquals(ref.getKeyUsage(), ee.getKeyUsage());
        assertEquals(ref.getExtendedKeyUsage(), ee.getExtendedKeyUsage());
        assertEquals(ref.getCriticalExtensionOIDs(), ee.getCriticalExtensionOIDs());
        assertArrayEquals(ref.getExtensionValue("2.5.29.31"), ee.getExtensionValue("2.5.29.31"));
        assertEquals("SHA256withECDSA", ee.getSigAlgName());
        // Under the X509Certificate contract, -1 means not a CA and Integer.MAX_VALUE means a CA
        // with no path length limit.
        assertEquals(-1, ee.getBasicConstraints());
        assertEquals(Integer.MAX_VALUE, ca.getBasicConstraints());
        assertFalse(ca.hasUnsupportedCriticalExtension());
        assertArrayEquals(ref.getPublicKey().getEncoded(), ee.getPublicKey().getEncoded());
        ee.verify(ca.getPublicKey());
        // The JDK's PKIX validator passes a null provider name for the default.
        ee.verify(ca.getPublicKey(), (String) null);
        // Checking the CA's self-signature with the end entity's key must fail with
        // SignatureException.
        assertThrows(SignatureException.class, () -> ca.verify(ee.getPublicKey()));
    }

    @Test
    void rejectsTrailingBytesAndTruncatedInput() {
        final byte[] cert = der(EE);
        // Appends one zero byte; if the outer length is written in two bytes, byte 3 is its low
        // byte, so incrementing it makes that length claim the extra byte too, and the result must
        // still be rejected.
        final byte[] longer = Arrays.copyOf(cert, cert.length + 1);
        longer[3]++;
        assertThrows(CertificateException.class, () -> factory.generateCertificate(new ByteArrayInputStream(longer)));
        // Prefixes of 1, 3 and 100 bytes and one byte short of the whole must each fail, covering
        // cuts at the start, partway through and just before the end.
        for (final int n : new int[] {1, 3, 100, cert.length - 1}) {
            assertThrows(CertificateException.class,
                    () -> factory.generateCertificate(new ByteArrayInputStream(Arrays.copyOf(cert, n))));
        }
    }

    @Test
    void readsACrlThatRevokesTheEndEntity() throws Exception {
        final X509Certificate ca = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der(CA)));
        final X509Certificate ee = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der(EE)));
        final X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(der(CRL)));
        assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
        // The end entity is listed in the CRL and the CA is not.
        assertTrue(crl.isRevoked(ee));
        assertFalse(crl.isRevoked(ca));
        // verify throws if the CRL signature does not check out against the CA key.
        crl.verify(ca.getPublicKey());
    }

    @Test
    void certPathsRoundTripInPkiPathAndPkcs7() throws Exception {
        final List<X509Certificate> certs = List.of(
                (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der(EE))),
                (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der(CA))));
        final CertPath path = factory.generateCertPath(certs);
        final CertPath ref = JDK.generateCertPath(List.of(
                (X509Certificate) JDK.generateCertificate(new ByteArrayInputStream(der(EE))),
                (X509Certificate) JDK.generateCertificate(new ByteArrayInputStream(der(CA)))));
        // The provider's default path encoding must match the JDK's PkiPath bytes exactly.
        assertArrayEquals(ref.getEncoded("PkiPath"), path.getEncoded());
        // Decoding the PkiPath bytes gives back the certificates in the same order.
        assertEquals(certs, factory.generateCertPath(new ByteArrayInputStream(path.getEncoded("PkiPath")), "PkiPath").getCertificates());
        // PKCS7 holds the certificates in a SET, which keeps no order.
        final byte[] pkcs7 = path.getEncoded("PKCS7");
        assertEquals(new HashSet<>(certs), new HashSet<>(factory.generateCertPath(new ByteArrayInputStream(pkcs7), "PKCS7").getCertificates()));
        // The JDK factory must also read the provider's PKCS7 encoding and find both certificates.
        assertEquals(2, JDK.generateCertPath(new ByteArrayInputStream(pkcs7), "PKCS7").getCertificates().size());
    }
}
