/*
 * Builds a small PKI with openssl in a temporary directory, serves its CRLs from a loopback HTTP
 * server and answers OCSP from two "openssl ocsp" processes, then checks the provider's path
 * validators and builders against it. The HTTP port and the inter-signed responder's port are
 * chosen before the script runs, because the script writes them into the leaf certificates' AIA
 * and CRL distribution point extensions. All fixtures are static and created once in setUp. Tests
 * that switch on OCSP through JVM-wide security properties reset them in a finally block so the
 * other tests run without them.
 */
package com.rsa.cryptoj.o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jcp.X509V1BuilderParameters;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.JsafeJCE;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CertPathValidator and CertPathBuilder "PKIX", "PKIX-SuiteB" and "X.509V1" of the provider, with revocation by an
 * "openssl ocsp" responder and by a CRL served over local HTTP; openssl makes the certificates (EC P-256 unless said).
 */
class CertPathServicesTest {
    /**
     * Passed to every getInstance so each service, factory and store comes from the provider
     * registered in setUp.
     */
    private static final String P = "JsafeJCE";
    /**
     * root -> inter -> good, bad (revoked: keyCompromise), ocsp (OCSP signer, revoked in ocsp.crl only); root -> pinter
     * (maps policy 1.2.3.9 to 1.2.3.4, excludes CN=pbad) -> pleaf, pbad; root -> aleaf (anyPolicy); rsaroot -> rsaleaf;
     * v1root -> v1inter -> v1leaf (version 1).
     */
    private static final String SCRIPT = """
            set -e
            cat > ca.cnf <<EOF
            [req]
            distinguished_name = dn
            [dn]
            [ca]
            default_ca = ca_sect
            [ca_sect]
            database = index.txt
            default_md = sha256
            default_crl_days = 1
            [root]
            basicConstraints = critical,CA:TRUE
            keyUsage = critical,keyCertSign,cRLSign
            [inter]
            basicConstraints = critical,CA:TRUE,pathlen:0
            keyUsage = critical,keyCertSign,cRLSign
            [leaf]
            keyUsage = critical,digitalSignature
            authorityInfoAccess = OCSP;URI:http://127.0.0.1:$OCSP_PORT
            crlDistributionPoints = URI:http://127.0.0.1:$CRL_PORT/inter.crl
            [ocsp]
            extendedKeyUsage = OCSPSigning
            [pinter]
            basicConstraints = critical,CA:TRUE
            certificatePolicies = 1.2.3.9
            policyMappings = 1.2.3.9:1.2.3.4
            nameConstraints = critical,excluded;dirName:nc
            [nc]
            CN = pbad
            [pleaf]
            certificatePolicies = 1.2.3.4
            [aleaf]
            certificatePolicies = 2.5.29.32.0
            EOF
            key() { openssl genpkey -algorithm ${2:-EC} -pkeyopt ${3:-ec_paramgen_curve:P-256} -out $1.key; }
            csr() { openssl req -new -config ca.cnf -key $1.key -subj /CN=$1; }
            sign() { csr $1 | openssl x509 -req -CA $2.pem -CAkey $2.key -set_serial $4 -days 30 -sha256 \
              ${3:+-extfile ca.cnf -extensions $3} -out $1.pem; }
            for k in root inter good bad ocsp v1root v1inter v1leaf pinter pleaf pbad aleaf; do key $k; done
            for k in rsaroot rsaleaf; do key $k RSA rsa_keygen_bits:2048; done
            for k in root rsaroot; do
              openssl req -x509 -new -config ca.cnf -extensions root -key $k.key -subj /CN=$k -days 30 -out $k.pem
            done
            sign inter root inter 10; sign good inter leaf 11; sign bad inter leaf 12; sign rsaleaf rsaroot "" 13
            sign ocsp inter ocsp 20
            csr v1root | openssl x509 -req -signkey v1root.key -days 30 -out v1root.pem
            sign v1inter v1root "" 14; sign v1leaf v1inter "" 15
            sign pinter root pinter 16; sign pleaf pinter pleaf 17; sign pbad pinter pleaf 18; sign aleaf root aleaf 19
            e=$(date -u -d +30days +%y%m%d%H%M%SZ)
            printf 'V\\t%s\\t\\t0B\\tunknown\\t/CN=good\\nR\\t%s\\t%s,keyCompromise\\t0C\\tunknown\\t/CN=bad\\n' \
              $e $e $(date -u -d -1hour +%y%m%d%H%M%SZ) > index.txt
            openssl ca -gencrl -config ca.cnf -keyfile inter.key -cert inter.pem | openssl crl -outform DER -out inter.crl
            openssl ca -revoke ocsp.pem -config ca.cnf -keyfile inter.key -cert inter.pem
            openssl ca -gencrl -config ca.cnf -keyfile inter.key -cert inter.pem | openssl crl -outform DER -out ocsp.crl
            """;

    /**
     * Holds keys, PEMs, DER CRLs and index.txt; it is the working directory of the script and the
     * responders, and the root the HTTP server serves from.
     */
    private static File dir;
    private static HttpServer http;
    /**
     * Responder for inter's certificates that signs with inter's own key; the leaves' AIA points
     * at its port.
     */
    private static Process ocsp;
    /**
     * Responder that signs with the ocsp certificate, so its answers must be checked as a
     * delegated responder.
     */
    private static Process delegated;
    private static CertificateFactory cf;
    private static int ocspPort;
    private static int delegatedPort;

    /**
     * The provider is registered first because the factory and all later lookups name it, and the
     * responders start last because they read files the script writes.
     */
    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new JsafeJCE());
        cf = CertificateFactory.getInstance("X.509", P);
        dir = Files.createTempDirectory("certpath").toFile();
        // Port 0 lets the system pick a free loopback port, which is then read back for CRL_PORT.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // The request path is resolved under dir, so GET /inter.crl returns the DER file the
            // script wrote as dir/inter.crl.
            final byte[] body = Files.readAllBytes(new File(dir, ex.getRequestURI().getPath()).toPath());
            // Sends a fixed-length response of exactly the file's size before writing the body.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        ocspPort = freePort();
        delegatedPort = freePort();
        // Standard error is merged into standard output so a failing openssl command's message
        // reaches the assertion below.
        final ProcessBuilder gen = new ProcessBuilder("bash", "-c", SCRIPT).directory(dir).redirectErrorStream(true);
        gen.environment().put("OCSP_PORT", String.valueOf(ocspPort));
        gen.environment().put("CRL_PORT", String.valueOf(http.getAddress().getPort()));
        final Process p = gen.start();
        // Output is drained before waitFor so the script cannot stall on a full pipe.
        final String out = new String(p.getInputStream().readAllBytes());
        // set -e makes any failing command exit nonzero, and the collected output becomes the
        // failure message.
        assertEquals(0, p.waitFor(), out);
        ocsp = ocspResponder(ocspPort, "inter");
        delegated = ocspResponder(delegatedPort, "ocsp");
    }

    /**
     * Binds an ephemeral port, closes the socket and returns the number for a responder to bind
     * later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** An "openssl ocsp" responder for inter's certificates whose answers the signer signs. */
    private static Process ocspResponder(final int port, final String signer) throws Exception {
        // Readiness is read from the log: openssl 3.0 spins on a connection closed without a request.
        final File log = new File(dir, signer + "-ocsp.log");
        // Answers from index.txt for certificates issued by inter.pem, signing with the given
        // certificate and key; -ignore_err keeps the process serving after a bad request.
        final Process responder = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port",
                String.valueOf(port), "-CA", "inter.pem", "-rsigner", signer + ".pem", "-rkey", signer + ".key",
                "-ignore_err").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms, giving up after 100 tries (about 10 s) or as soon as the
        // process has exited.
        for (int i = 0; !new String(Files.readAllBytes(log.toPath())).contains("waiting"); i++) {
            assertTrue(i < 100 && responder.isAlive(), "openssl ocsp did not start");
            Thread.sleep(100);
        }
        return responder;
    }

    @AfterAll
    static void tearDown() {
        ocsp.destroy();
        delegated.destroy();
        http.stop(0);
        // The directory only holds plain files, and they are removed first because File.delete
        // fails on a non-empty directory.
        for (final File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private static X509Certificate cert(final String name) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, name + ".pem"))) {
            return (X509Certificate) cf.generateCertificate(in);
        }
    }

    /**
     * Certificates go leaf first and end with the one the anchor issued; the anchor itself is
     * never part of the path.
     */
    private static CertPath path(final X509Certificate... certs) throws Exception {
        return cf.generateCertPath(List.of(certs));
    }

    /**
     * One trust anchor without name constraints; revocation is switched off so tests that check it
     * must enable it themselves.
     */
    private static PKIXParameters params(final String anchor) throws Exception {
        final PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(cert(anchor), null)));
        params.setRevocationEnabled(false);
        return params;
    }

    /**
     * For PKIX the result's public key is the subject key of the path's first certificate.
     */
    private static PublicKey validate(final String alg, final CertPath path, final CertPathParameters params)
            throws Exception {
        return ((PKIXCertPathValidatorResult) CertPathValidator.getInstance(alg, P).validate(path, params))
                .getPublicKey();
    }

    /**
     * Fails the test if validation succeeds; otherwise returns the exception message for the
     * caller to check.
     */
    private static String failure(final String alg, final CertPath path, final CertPathParameters params) {
        return assertThrows(CertPathValidatorException.class, () -> validate(alg, path, params)).getMessage();
    }

    /** A Collection CertStore of the named certificates and of the CRLs in the named .crl files. */
    private static CertStore store(final String... names) throws Exception {
        final List<Object> items = new ArrayList<>();
        for (final String name : names) {
            // Names ending in .crl are read as the DER CRL files the script writes; every other
            // name is loaded as a .pem certificate.
            if (!name.endsWith(".crl")) {
                items.add(cert(name));
                continue;
            }
            try (InputStream in = new FileInputStream(new File(dir, name))) {
                items.add(cf.generateCRL(in));
            }
        }
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(items), P);
    }

    @Test
    void pkixValidatesAndBuildsFromCertStore() throws Exception {
        final X509Certificate good = cert("good");
        final X509Certificate inter = cert("inter");
        // good -> inter validates under root and yields good's key.
        assertEquals(good.getPublicKey(), validate("PKIX", path(good, inter), params("root")));

        final X509CertSelector target = new X509CertSelector();
        target.setSubject(good.getSubjectX500Principal());
        final PKIXBuilderParameters bp = new PKIXBuilderParameters(params("root").getTrustAnchors(), target);
        bp.setRevocationEnabled(false);
        // bad is in the store as a distractor: the builder must pick good through the subject
        // selector and then find inter as its issuer.
        bp.addCertStore(store("bad", "inter", "good"));
        final PKIXCertPathBuilderResult built = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", P)
                .build(bp);
        // The built path is leaf first and leaves the root out, which is returned as the trust
        // anchor instead.
        assertEquals(List.of(good, inter), built.getCertPath().getCertificates());
        assertEquals(cert("root"), built.getTrustAnchor().getTrustedCert());
    }

    @Test
    void pkixFailures() throws Exception {
        final X509Certificate inter = cert("inter");
        final byte[] der = cert("good").getEncoded();
        // The last bytes of the DER belong to the signature, so flipping one bit keeps the
        // certificate parseable while the signature no longer verifies.
        der[der.length - 5] ^= 1;
        final X509Certificate changed = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        assertTrue(failure("PKIX", path(changed, inter), params("root")).contains("signature check failed"));

        final PKIXParameters later = params("root");
        // 60 days is past the 30-day validity; 60L * 86400000 = 5,184,000,000 ms, which would
        // overflow int without the L.
        later.setDate(new Date(System.currentTimeMillis() + 60L * 86400000));
        assertTrue(failure("PKIX", path(cert("good"), inter), later).contains("certificate expired"));
        // rsaroot did not issue inter, so no anchor matches the path.
        assertTrue(failure("PKIX", path(cert("good"), inter), params("rsaroot")).contains("No trust anchor"));

        final PKIXParameters explicit = params("root");
        // Neither good nor inter carries certificatePolicies, so the policy tree is empty and an
        // explicit policy cannot be met.
        explicit.setExplicitPolicyRequired(true);
        assertTrue(failure("PKIX", path(cert("good"), inter), explicit).contains("policy"));
    }

    /**
     * The policy tree follows the mapping, an anyPolicy leaf gives way to the initial policies, and the initial
     * policy set (unless it holds anyPolicy) and name constraints are enforced.
     */
    @Test
    void policiesAndNameConstraints() throws Exception {
        final PKIXParameters params = params("root");
        params.setExplicitPolicyRequired(true);
        params.setInitialPolicies(Set.of("1.2.3.9"));
        final PolicyNode tree = ((PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX", P)
                .validate(path(cert("pleaf"), cert("pinter")), params)).getPolicyTree();
        // The tree root is the depth-0 anyPolicy node; its first child is pinter's node.
        final PolicyNode mapped = tree.getChildren().next();
        // pinter's node keeps the issuer-domain policy and expects the mapped one.
        assertEquals(List.of("1.2.3.9", Set.of("1.2.3.4")), List.of(mapped.getValidPolicy(), mapped.getExpectedPolicies()));
        // pleaf's node at depth 2 holds the subject-domain policy.
        assertEquals("1.2.3.4", mapped.getChildren().next().getValidPolicy());
        params.setInitialPolicies(Set.of("1.2.3.4", "1.2.3.5"));
        final Set<String> leaves = new HashSet<>();
        ((PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX", P).validate(path(cert("aleaf")), params))
                .getPolicyTree().getChildren().forEachRemaining(n -> leaves.add(n.getValidPolicy()));
        // The anyPolicy leaf is replaced by one node per initial policy, here two.
        assertEquals(Set.of("1.2.3.4", "1.2.3.5"), leaves);
        params.setInitialPolicies(Set.of("2.5.29.32.0", "1.2.3.4"));
        // An initial set holding anyPolicy accepts the mapped path even with explicit policy
        // required.
        CertPathValidator.getInstance("PKIX", P).validate(path(cert("pleaf"), cert("pinter")), params);
        params.setInitialPolicies(Set.of("1.2.3.4"));
        assertTrue(failure("PKIX", path(cert("pleaf"), cert("pinter")), params).contains("policy"));
        // pbad's subject CN=pbad falls in pinter's excluded subtree; no explicit policy is
        // required, so name constraints are what fails.
        assertTrue(failure("PKIX", path(cert("pbad"), cert("pinter")), params("root")).contains("name constraints"));
    }

    /** Through the certificate's AIA with the application's parameters, then through the security properties. */
    @Test
    void ocspResponderGoodAndRevoked() throws Exception {
        // Anchored at inter so the path is just the leaf issued by inter.
        final PKIXParameters params = params("inter");
        params.setRevocationEnabled(true);
        // An empty responder list, so the responder is taken from the leaf's AIA extension.
        params.addCertPathChecker(new OCSPWithRespondersParameters(List.of(), false, false));
        validate("PKIX", path(cert("good")), params);
        final String message = failure("PKIX", path(cert("bad")), params);
        // bad is listed in index.txt as revoked with reason keyCompromise, and the message carries
        // that reason.
        assertTrue(message.contains("revoked") && message.contains("keyCompromise"), message);

        final PKIXParameters byProperties = params("inter");
        byProperties.setRevocationEnabled(true);
        // No checker is added here; only the security properties switch OCSP on and name the
        // responder.
        Security.setProperty("ocsp.enable", "true");
        Security.setProperty("ocsp.responderURL", "http://127.0.0.1:" + ocspPort);
        try {
            assertTrue(failure("PKIX", path(cert("bad")), byProperties).contains("keyCompromise"));
        } finally {
            // Reset even on failure because security properties are JVM-wide and would change the
            // other tests.
            Security.setProperty("ocsp.enable", "false");
            Security.setProperty("ocsp.responderURL", "");
        }
    }

    /**
     * A delegated responder without ocsp-nocheck, named by the security properties: OCSP is not asked about its own
     * certificate again, the CertStore CRLs are.
     */
    @Test
    void ocspDelegatedResponderCheckedByCrl() throws Exception {
        final PKIXParameters params = params("inter");
        params.setRevocationEnabled(true);
        Security.setProperty("ocsp.enable", "true");
        // This responder signs with the ocsp certificate, which inter issued with the OCSPSigning
        // extended key usage.
        Security.setProperty("ocsp.responderURL", "http://127.0.0.1:" + delegatedPort);
        try {
            // inter.crl was made before the ocsp certificate was revoked and lists only bad, so
            // the responder's certificate passes.
            params.addCertStore(store("inter.crl"));
            validate("PKIX", path(cert("good")), params);
            String message = failure("PKIX", path(cert("bad")), params);
            assertTrue(message.contains("keyCompromise"), message);
            // ocsp.crl was made after revoking the ocsp certificate, so the responder is refused
            // before bad's status is used.
            params.setCertStores(List.of(store("ocsp.crl")));
            message = failure("PKIX", path(cert("bad")), params);
            assertTrue(message.contains("Could not validate delegated responder"), message);
            params.setCertStores(null);
            // With no CertStore there is no CRL for the responder's certificate, so even good
            // fails; only the exception is checked.
            failure("PKIX", path(cert("good")), params);
        } finally {
            Security.setProperty("ocsp.enable", "false");
            Security.setProperty("ocsp.responderURL", "");
        }
    }

    @Test
    void crlDistributionPointGoodAndRevoked() throws Exception {
        final PKIXParameters params = params("inter");
        params.setRevocationEnabled(true);
        // The CRL is fetched from the leaf's distribution point URI, which the local HTTP server
        // serves from dir/inter.crl.
        params.addCertPathChecker(new CRLDPParameters(null, false, null));
        validate("PKIX", path(cert("good")), params);
        final String message = failure("PKIX", path(cert("bad")), params);
        assertTrue(message.contains("revoked") && message.contains("keyCompromise"), message);
    }

    @Test
    void x509V1BuildsAndValidates() throws Exception {
        final X509CertSelector target = new X509CertSelector();
        target.setSubject(cert("v1leaf").getSubjectX500Principal());
        final X509V1BuilderParameters bp = new X509V1BuilderParameters(params("v1root").getTrustAnchors(), target);
        bp.setRevocationEnabled(false);
        // The v1 certificates carry no extensions, so only the version 1 builder can chain them to
        // v1root.
        bp.addCertStore(store("v1leaf", "v1inter"));
        final CertPath built = CertPathBuilder.getInstance("X.509V1", P).build(bp).getCertPath();
        assertEquals(List.of(cert("v1leaf"), cert("v1inter")), built.getCertificates());

        final X509V1ValidatorParameters vp = new X509V1ValidatorParameters(bp.getTrustAnchors());
        vp.setRevocationEnabled(false);
        // The version 1 validator accepts the built path and returns the leaf's key.
        assertEquals(cert("v1leaf").getPublicKey(), validate("X.509V1", built, vp));
        // PKIX refuses the same path because v1inter has no basicConstraints marking it a CA.
        assertTrue(failure("PKIX", built, params("v1root")).contains("not a CA"));
    }

    @Test
    void suiteBAcceptsP256AndRefusesRsa() throws Exception {
        // An EC P-256 chain signed with SHA-256 passes Suite B.
        validate("PKIX-SuiteB", path(cert("good"), cert("inter")), params("root"));
        assertTrue(failure("PKIX-SuiteB", path(cert("rsaleaf")), params("rsaroot")).contains("Suite B"));
        // The RSA 2048 path Suite B refused is accepted by plain PKIX.
        validate("PKIX", path(cert("rsaleaf")), params("rsaroot"));
    }
}
