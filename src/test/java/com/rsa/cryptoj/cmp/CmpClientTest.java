package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessageImpl;
import com.rsa.jsafe.cert.cmp.CertRequestMessage;
import com.rsa.jsafe.cert.cmp.CertResponseMessage;
import com.rsa.jsafe.cert.cmp.CertStatus;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;
import com.rsa.jsafe.cert.cmp.MessageProtection;
import com.rsa.jsafe.cert.cmp.RevocationDetails;
import com.rsa.jsafe.cert.cmp.RevocationRequestMessage;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CMP client against OpenSSL's CMP mock server: one server checks password-based MACs, the other
 * signatures. The mock server answers every enrolment with the certificate it was given, made here for the
 * key and subject the client asks for.
 */
class CmpClientTest {

    /**
     * Serves as the mock server's -srv_secret and as the client's MAC password.
     */
    private static final String SECRET = "cmp-secret";

    /**
     * The mock server protects its answers with a SHA-256 one-way function and has no option to change it;
     * the client accepts SHA-1 only (PBM_OWF). This library preload sets the server's OWF to SHA-1.
     */
    private static final String OWF_SHA1 = "#define _GNU_SOURCE\n#include <dlfcn.h>\n"
            + "int OSSL_CMP_CTX_set_option(void *ctx, int opt, int val);\n"
            + "int OSSL_CMP_CTX_set1_secretValue(void *ctx, const unsigned char *s, int n) {\n"
            + "    int (*f)(void *, const unsigned char *, int) = (int (*)(void *, const unsigned char *, int))\n"
            + "            dlsym(RTLD_NEXT, \"OSSL_CMP_CTX_set1_secretValue\");\n"
            + "    OSSL_CMP_CTX_set_option(ctx, 32 /* OWF_ALGNID */, 64 /* NID_sha1 */);\n"
            + "    return f(ctx, s, n);\n}\n";

    @TempDir
    static Path dir;

    private static final List<Process> SERVERS = new ArrayList<Process>();
    private static CmpTcpRelay relay;
    private static HttpCMPServerConfig pbmServer;
    private static HttpCMPServerConfig sigServer;
    private static X509Certificate caCert;
    private static X509Certificate eeCert;
    private static PrivateKey eeKey;
    private static PrivateKey clientKey;
    private static X500Principal ee;
    private static X500Principal client;

    private final SecureRandom random = new SecureRandom();

    /**
     * The CA is made first, because the client and end-entity certificates are signed by it.
     * owf.so must exist before the password server starts, since LD_PRELOAD is read at process
     * start.
     */
    @BeforeAll
    static void startServers() throws Exception {
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.crt",
                "-subj", "/CN=Test CMP CA", "-days", "2");
        issue("client", "/CN=CMP Client");
        issue("ee", "/O=Test/CN=CMP End Entity");
        caCert = cert("ca.crt");
        eeCert = cert("ee.crt");
        eeKey = key("ee.key");
        clientKey = key("client.key");
        ee = eeCert.getSubjectX500Principal();
        client = cert("client.crt").getSubjectX500Principal();
        Files.writeString(dir.resolve("owf.c"), OWF_SHA1);
        run("gcc", "-shared", "-fPIC", "-o", "owf.so", "owf.c");
        // -rsp_capubs makes this server return the CA certificate, which
        // initializationWithPasswordMacIsConfirmed checks.
        pbmServer = server(true, "-srv_ref", "ref", "-srv_secret", "pass:" + SECRET, "-rsp_capubs", "ca.crt");
        // This server verifies signed requests against the CA, with client.crt supplied as an
        // extra certificate.
        sigServer = server(false, "-srv_cert", "ca.crt", "-srv_key", "ca.key", "-srv_trusted", "ca.crt",
                "-srv_untrusted", "client.crt");
        // The TCP relay forwards to the password server, so the TCP test uses the MAC protection.
        relay = new CmpTcpRelay(pbmServer.getUrl());
    }

    @AfterAll
    static void stopServers() throws IOException, InterruptedException {
        // Waiting lets each server exit before the temporary directory is removed.
        for (Process p : SERVERS) {
            p.destroy();
            p.waitFor();
        }
        if (relay != null) {
            relay.close();
        }
    }

    @Test
    void initializationWithPasswordMacIsConfirmed() throws Exception {
        CertResponseMessage ip = initialize(pbmServer, SECRET);
        assertEquals(caCert, ip.getCACertificates().get(0));
        // A plain certificate is returned as it is, also when a decryption key is given.
        assertEquals(ip.getCertResponse().getCertificate(), ip.getCertResponse().getCertificate(eeKey));

        MessageExchange confirm = handler(CMPMessage.Type.CERTIFICATE_CONFIRM);
        CertStatus status = new CertStatus(ip.getCertResponse().getCertificate(), ip.getCertResponse().getRequestID(),
                new StatusInfo(StatusInfo.Status.ACCEPTED));
        confirm.prepareRequest(new CertConfirmationMessageImpl(name(ee), null, ip, Arrays.asList(status)),
                new MessageProtection(SECRET.toCharArray(), salt()), random);
        assertEquals(CMPMessage.Type.CONFIRMATION, confirm.createResponse(pbmServer).getMessageType());
    }

    @Test
    void initializationOverTcp() {
        initialize(new TcpCMPServerConfig("127.0.0.1", relay.getPort()), SECRET);
    }

    @Test
    void wrongSecretFailsTheResponseCheck() {
        // The preemptive timeout fails a hung exchange after 60 s. An exception from initialize is
        // rethrown, so its type and message can be checked.
        CMPInvalidResponseException e = assertThrows(CMPInvalidResponseException.class,
                () -> assertTimeoutPreemptively(Duration.ofSeconds(60), () -> initialize(pbmServer, "wrong")));
        assertEquals("Response message verification failed.", e.getMessage());
    }

    @Test
    void certificationAndKeyUpdateWithSignature() {
        // The same request goes out as cr and as kur; only kur names the old certificate.
        for (CMPMessage.Type[] types : new CMPMessage.Type[][] {
            {CMPMessage.Type.CERTIFICATION_REQUEST, CMPMessage.Type.CERTIFICATION_RESPONSE},
            {CMPMessage.Type.KEY_UPDATE_REQUEST, CMPMessage.Type.KEY_UPDATE_RESPONSE}}) {
            CertResponseMessage rsp = (CertResponseMessage) exchange(types[0], new CertRequestMessage(name(client),
                    name(caCert.getSubjectX500Principal()), ee, eeCert.getPublicKey(), eeKey, "SHA256withRSA",
                    types[0] == CMPMessage.Type.KEY_UPDATE_REQUEST ? eeCert : null));
            assertEquals(types[1], rsp.getMessageType());
            assertRequested(rsp);
        }
    }

    @Test
    void revocation() {
        RevocationResponseMessage rp = (RevocationResponseMessage) exchange(CMPMessage.Type.REVOCATION_REQUEST,
                new RevocationRequestMessage(name(client), name(caCert.getSubjectX500Principal()),
                        Arrays.asList(new RevocationDetails(eeCert, null))));
        assertEquals(CMPMessage.Type.REVOCATION_RESPONSE, rp.getMessageType());
        assertEquals(StatusInfo.Status.ACCEPTED, rp.getStatusInfos().get(0).getStatus());
    }

    @Test
    void requestRulesAreChecked() {
        MessageProtection pbm = new MessageProtection(SECRET.toCharArray(), salt());
        // A cr under password MAC, an ir with no proof-of-possession key, an unprotected certConf
        // and one with three statuses for one response must all be refused when prepared.
        assertThrows(CMPInvalidRequestException.class, () -> handler(CMPMessage.Type.CERTIFICATION_REQUEST)
                .prepareRequest(new CertRequestMessage(name(ee), null, ee, eeCert.getPublicKey(), eeKey, "SHA256withRSA",
                        null), pbm, random));
        assertThrows(CMPInvalidRequestException.class, () -> handler(CMPMessage.Type.INITIALIZATION_REQUEST)
                .prepareRequest(new CertRequestMessage(name(ee), null, ee, eeCert.getPublicKey(), null, null, null), pbm,
                        random));
        CertResponseMessage ip = initialize(pbmServer, SECRET);
        // Request ID zero and a null StatusInfo; only the protection and the count are under test
        // here.
        CertStatus status = new CertStatus(eeCert, BigInteger.ZERO, null);
        assertThrows(CMPInvalidRequestException.class, () -> handler(CMPMessage.Type.CERTIFICATE_CONFIRM)
                .prepareRequest(new CertConfirmationMessageImpl(name(ee), null, ip, Arrays.asList(status)), null, random));
        assertThrows(CMPInvalidRequestException.class, () -> handler(CMPMessage.Type.CERTIFICATE_CONFIRM).prepareRequest(
                new CertConfirmationMessageImpl(name(ee), null, ip, Arrays.asList(status, status, status)), pbm, random));
    }

    /** A certificate sent encrypted (EncryptedValue: AES key under RSA) is decrypted with the private key. */
    @Test
    void encryptedCertificateIsDecrypted() throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, eeCert.getPublicKey());
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // EncryptedValue with implicit tags: [1] the AES-CBC algorithm with its IV, [2] the
        // RSA-encrypted AES key, then the encrypted certificate.
        DERSequence encryptedValue = new DERSequence(new ASN1Encodable[] {
            new DERTaggedObject(false, 1, new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes128_CBC,
                    new DEROctetString(iv))),
            new DERTaggedObject(false, 2, new DERBitString(rsa.doFinal(key))),
            new DERBitString(aes.doFinal(eeCert.getEncoded()))});
        // CertResponse: request ID 7, status 0 (accepted), and a certifiedKeyPair whose [1] holds
        // the encrypted certificate.
        byte[] certResponse = new DERSequence(new ASN1Encodable[] {new ASN1Integer(7), new DERSequence(new ASN1Integer(0)),
            new DERSequence(new DERTaggedObject(true, 1, encryptedValue))}).getEncoded();
        CertResponseImpl rsp = new CertResponseImpl(GlobalFipsContext.getCurrent(),
                Asn1Builder.decode("CertResponse", certResponse));
        assertEquals(eeCert, rsp.getCertificate(eeKey));
    }

    private static MessageExchange handler(CMPMessage.Type type) {
        return MessageFactory.createHandler(GlobalFipsContext.getCurrent(), type);
    }

    /**
     * Signed with the client key; responses are checked with the CA's public key. An ERROR_MESSAGE
     * fails with the response text.
     */
    private CMPResponseMessage exchange(CMPMessage.Type type, CMPRequestMessage message) {
        MessageExchange handler = handler(type);
        handler.prepareRequest(message, new MessageProtection("SHA256withRSA", clientKey, caCert.getPublicKey()),
                random);
        CMPResponseMessage rsp = handler.createResponse(sigServer);
        assertNotEquals(CMPMessage.Type.ERROR_MESSAGE, rsp.getMessageType(), rsp::toString);
        return rsp;
    }

    /** An ir with password-based protection and proof of possession for the end entity's key. */
    private CertResponseMessage initialize(CMPServerConfig server, String secret) {
        MessageExchange ir = handler(CMPMessage.Type.INITIALIZATION_REQUEST);
        ir.prepareRequest(new CertRequestMessage(name(ee), null, ee, eeCert.getPublicKey(), eeKey, "SHA256withRSA", null),
                new MessageProtection(secret.toCharArray(), salt()), random);
        CertResponseMessage ip = (CertResponseMessage) ir.createResponse(server);
        assertEquals(CMPMessage.Type.INITIALIZATION_RESPONSE, ip.getMessageType());
        assertRequested(ip);
        return ip;
    }

    /**
     * The mock server always answers with ee.crt, so subject and public key must match the end
     * entity.
     */
    private static void assertRequested(CertResponseMessage rsp) {
        assertEquals(StatusInfo.Status.ACCEPTED, rsp.getCertResponse().getStatusInfo().getStatus());
        X509Certificate cert = rsp.getCertResponse().getCertificate();
        assertEquals(ee, cert.getSubjectX500Principal());
        assertArrayEquals(eeCert.getPublicKey().getEncoded(), cert.getPublicKey().getEncoded());
    }

    private byte[] salt() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Encodes the principal through Bouncy Castle's GeneralName and parses it into the library's
     * GeneralName.
     */
    private static GeneralName name(X500Principal p) {
        try {
            return new GeneralName(new org.bouncycastle.asn1.x509.GeneralName(X500Name.getInstance(p.getEncoded()))
                    .getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key and a certificate from the test CA for the subject. */
    private static void issue(String file, String subject) throws Exception {
        openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", file + ".key", "-out", file + ".csr", "-subj",
                subject);
        // -CAcreateserial writes a serial file on first use; later calls reuse it.
        openssl("x509", "-req", "-in", file + ".csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-CAcreateserial",
                "-out", file + ".crt", "-days", "2");
    }

    private static X509Certificate cert(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(dir.resolve(file).toFile())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static PrivateKey key(String file) throws Exception {
        // Strips the PEM lines; the MIME decoder skips line breaks. The key must be PKCS#8 for
        // PKCS8EncodedKeySpec.
        String pem = Files.readString(dir.resolve(file)).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }

    private static void openssl(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(args));
        cmd.add(0, "openssl");
        run(cmd.toArray(new String[0]));
    }

    private static void run(String... cmd) throws Exception {
        // All output goes to cmd.log, overwritten per command. A non-zero exit shows the command
        // and its log.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("cmd.log").toFile()).start();
        assertEquals(0, p.waitFor(), () -> String.join(" ", cmd) + ": " + log("cmd.log"));
    }

    /** Starts a mock server on a free port, with the SHA-1 OWF preload when asked, and waits for it. */
    private static HttpCMPServerConfig server(boolean owfSha1, String... args) throws Exception {
        int port;
        // Port 0 asks the system for a free port, which is released for the server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList("openssl", "cmp", "-port", String.valueOf(port),
                "-rsp_cert", "ee.crt"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("server" + port + ".log").toFile());
        if (owfSha1) {
            pb.environment().put("LD_PRELOAD", dir.resolve("owf.so").toString());
        }
        Process p = pb.start();
        SERVERS.add(p);
        // Polls up to 100 times at 100 ms, about 10 s, and stops early if the process has exited.
        // Failure reports the server log.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return new HttpCMPServerConfig(new URL("http://127.0.0.1:" + port + "/"), null);
            } catch (IOException e) {
                if (!p.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("CMP mock server did not start: " + log("server" + port + ".log"));
    }

    private static String log(String file) {
        try {
            return Files.readString(dir.resolve(file));
        } catch (IOException e) {
            return e.toString();
        }
    }
}
