/*
 * Tests the JsafeJCE PKCS#11 provider against a token described by a properties file, which serves
 * as the PKCS#11 library and maps each token label to its pass phrase. Each test writes that file
 * and a config naming it, then builds either a provider from the config or a
 * PKCS11SessionParameterSpec for the RSAWithPKCS11/DSAWithPKCS11 generators of a plain JsafeJCE.
 * Signatures made on the token are checked by the provider and also by the JDK's own
 * implementations. Objects written through HardwareStore are read back through KeyStore, CertStore
 * and the hardware iterators.
 */
package com.rsa.jsafe.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.CryptoException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The PKCS#11 provider, hardware store, key store and cert store over the stand-in token. */
class Pkcs11ProviderTest {
    /**
     * The pass phrase that config() writes for the token label, so logins with it succeed; tests
     * pass 4321 where the login must be refused.
     */
    private static final char[] PASS = "1234".toCharArray();
    private static final byte[] DATA = "to be signed".getBytes(StandardCharsets.UTF_8);

    /**
     * Each test gets a fresh directory, and tokens are registered by absolute library path plus
     * label, so objects stored in one test never show up in another.
     */
    @TempDir
    Path dir;

    /** The stand-in library (a token labelled "Test Token") and a Pkcs11Config file naming it. */
    private String config() throws Exception {
        Path library = dir.resolve("token.properties");
        // The backslash escapes the space in the properties key, so the label read back is "Test
        // Token" with pass phrase 1234, matching PASS and the tokenLabel below.
        Files.writeString(library, "Test\\ Token=1234\n");
        Path config = dir.resolve("p11.cfg");
        // The name=test entry is what the provider name JsafeJCE-test is checked against in the
        // first test.
        Files.writeString(config, "name=test\nlibrary=" + library + "\ntokenLabel=Test Token\n");
        return config.toString();
    }

    /**
     * Uses provider p's SHA256withRSA, so with a token provider the check runs in that provider
     * rather than in the JDK's.
     */
    private static boolean verifies(Provider p, java.security.PublicKey pub, byte[] data, byte[] sig)
            throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA", p);
        s.initVerify(pub);
        s.update(data);
        return s.verify(sig);
    }

    /**
     * Always signs DATA; callers compare against verifies(..., DATA, ...).
     */
    private static byte[] sign(Provider p, PrivateKey key) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA", p);
        s.initSign(key);
        s.update(DATA);
        return s.sign();
    }

    @Test
    void keyPairGeneratedOnTheTokenSignsAndVerifies() throws Exception {
        Provider p = JsafeJCE.newPkcs11Provider(config(), PASS);
        assertEquals("JsafeJCE-test", p.getName());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
        g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        // A PKCS11Key means the private key is a token object rather than a software key.
        assertTrue(kp.getPrivate() instanceof PKCS11Key);

        byte[] sig = sign(p, kp.getPrivate());
        assertTrue(verifies(p, kp.getPublic(), DATA, sig));
        // The same signature over different data must fail, so the true result above is not a
        // provider that accepts anything.
        assertFalse(verifies(p, kp.getPublic(), "other".getBytes(StandardCharsets.UTF_8), sig));
    }

    @Test
    void wrongPassPhraseIsRefused() throws Exception {
        // Created outside the lambda so token.properties exists for the session spec below even
        // though the provider call throws.
        String config = config();
        assertThrows(CryptoException.class, () -> JsafeJCE.newPkcs11Provider(config, "4321".toCharArray()));

        KeyPairGenerator g = KeyPairGenerator.getInstance("RSAWithPKCS11", new JsafeJCE());
        PKCS11SessionParameterSpec session = new PKCS11SessionParameterSpec(
                dir.resolve("token.properties").toString(), "Test Token", "4321".toCharArray());
        // The login happens in initialize, so the wrong pass phrase fails here, before any
        // generateKeyPair call.
        assertThrows(CryptoException.class, () -> g.initialize(new PKCS11KeyGenSpec(session, 2048,
                new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), null, null)));
    }

    @Test
    void certificateAndKeyStoredThroughTheHardwareStoreAreFoundByLabel() throws Exception {
        Provider p = JsafeJCE.newPkcs11Provider(config(), PASS);
        // A software key pair from the JDK, so the token only receives the key through setKey and
        // never generates it.
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jdk.initialize(2048);
        KeyPair kp = jdk.generateKeyPair();
        X509Certificate cert = selfSigned(kp);
        byte[] id = {1, 2, 3};

        HardwareStore hs = HardwareStore.getInstance("PKCS11", p);
        // Certificate and key share the id and the label "signer"; the KeyStore checks below
        // expect the label as a single alias for a key entry whose chain starts with this
        // certificate.
        hs.setCertificate(id, "signer", cert);
        hs.setKey(id, "signer", kp.getPrivate());

        KeyStore ks = KeyStore.getInstance("PKCS11", p);
        // Null stream and password: the entries come from the token the provider is already logged
        // in to.
        ks.load(null, null);
        assertEquals(Collections.singletonList("signer"), Collections.list(ks.aliases()));
        assertTrue(ks.isKeyEntry("signer"));
        assertEquals(cert, ks.getCertificate("signer"));
        assertEquals(cert, ks.getCertificateChain("signer")[0]);
        // A null password is enough because the provider logged in with PASS when it was built.
        Key key = ks.getKey("signer", null);
        assertTrue(verifies(p, cert.getPublicKey(), DATA, sign(p, (PrivateKey) key)));

        CertStore cs = CertStore.getInstance("PKCS11", null, p);
        X509CertSelector bySubject = new X509CertSelector();
        bySubject.setSubject(cert.getSubjectX500Principal());
        assertEquals(List.of(cert), new ArrayList<>(cs.getCertificates(bySubject)));

        // Filters by label only (null id), yet getId still returns the id set above.
        HardwareIterator<Certificate> it = hs.certificateIterator(new PKCS11CertIteratorParameters(null, "signer"));
        assertEquals(cert, it.next());
        assertArrayEquals(id, it.getId());
        // Deletes the certificate from the token; the KeyStore loaded earlier and the CertStore
        // then find nothing, so both read the token on each call rather than holding a copy from
        // load.
        it.remove();
        assertFalse(it.hasNext());
        assertNull(ks.getCertificate("signer"));
        // A null selector asks for every certificate, so an empty result means none is left on the
        // token.
        assertTrue(cs.getCertificates(null).isEmpty());
    }

    @Test
    void onlyKeysGeneratedWithTheTokenFlagStayOnTheToken() throws Exception {
        Provider p = JsafeJCE.newPkcs11Provider(config(), PASS);
        PKCS11SessionParameterSpec session = new PKCS11SessionParameterSpec(
                dir.resolve("token.properties").toString(), "Test Token", PASS);
        RSAKeyGenParameterSpec rsa = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSAWithPKCS11", new JsafeJCE());
        g.initialize(new PKCS11KeyGenSpec(session, 2048, rsa, null, null));
        // This pair has no attributes and is discarded; the iterator below must not find it.
        g.generateKeyPair();
        // With these attributes the second pair is kept on the token; the iterator finding exactly
        // one RSA key shows the first pair was not.
        g.initialize(new PKCS11KeyGenSpec(session, 2048, rsa, new PKCS11KeyAttributes(1, 0x100), null));
        PKCS11Key onToken = (PKCS11Key) g.generateKeyPair().getPrivate();

        HardwareIterator<Key> keys = HardwareStore.getInstance("PKCS11", p)
                .keyIterator(new PKCS11KeyIteratorParameters("RSA", null, null));
        assertTrue(keys.hasNext());
        keys.next();
        // The iterator's id is the unique key ID formed from the token's manufacturer ID and the
        // key's CKA_ID.
        assertArrayEquals(new PKCS11KeySpec(onToken.getManufacturerId(), onToken.getKeyId()).getUniqueKeyID(),
                keys.getId());
        assertFalse(keys.hasNext());

        // Given a PKCS11KeySpec, the key factory looks up the existing token key instead of making
        // a new one.
        PKCS11Key found = (PKCS11Key) KeyFactory.getInstance("RSA", p)
                .generatePrivate(new PKCS11KeySpec(onToken.getManufacturerId(), onToken.getKeyId()));
        assertArrayEquals(onToken.getKeyId(), found.getKeyId());
    }

    @Test
    void andPkcs11SignaturesSignOnTheSessionsTokenWithKeysGeneratedFromASize() throws Exception {
        // Called only to write token.properties; this test uses no provider built from the config.
        config();
        PKCS11SessionParameterSpec session = new PKCS11SessionParameterSpec(
                dir.resolve("token.properties").toString(), "Test Token", PASS);
        PKCS11KeyAttributes attrs = new PKCS11KeyAttributes(1, 0x100);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSAWithPKCS11", new JsafeJCE());
        // The RSA spec is null, so 3072 alone sets the modulus size, as checked on the next line.
        g.initialize(new PKCS11KeyGenSpec(session, 3072, null, attrs, null));
        KeyPair rsa = g.generateKeyPair();
        assertEquals(3072, ((RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
        // The JDK's SHA1withRSA accepting the token's signature shows the two produce the same
        // PKCS#1 signature format.
        assertTrue(jdkVerifies("SHA1withRSA", rsa, DATA, signOnToken("SHA1withRSAandPKCS11", session, rsa, DATA)));
        // NONEwithRSA signs its input as is; fed the DER DigestInfo of a SHA-256 hash, it gives
        // the same PKCS#1 v1.5 signature as SHA256withRSA over DATA, which the JDK then checks.
        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
        assertTrue(jdkVerifies("SHA256withRSA", rsa, DATA, signOnToken("NONEwithRSAandPKCS11", session, rsa, digestInfo)));

        KeyPairGenerator dg = KeyPairGenerator.getInstance("DSAWithPKCS11", new JsafeJCE());
        // The same 1024 size and attributes drive DSA generation, again with no algorithm-specific
        // spec.
        dg.initialize(new PKCS11KeyGenSpec(session, 1024, null, attrs, null));
        KeyPair dsa = dg.generateKeyPair();
        assertTrue(dsa.getPrivate() instanceof PKCS11Key);
        assertTrue(jdkVerifies("SHA1withDSA", dsa, DATA, signOnToken("SHA1withDSAandPKCS11", session, dsa, DATA)));
    }

    /** Signs data with the token's private key, and checks the token verifies it and refuses a changed one. */
    private static byte[] signOnToken(String alg, PKCS11SessionParameterSpec session, KeyPair kp, byte[] data)
            throws Exception {
        Signature s = Signature.getInstance(alg, new JsafeJCE());
        // The session must be set before initSign; it names the token the key belongs to.
        s.setParameter(session);
        s.initSign(kp.getPrivate());
        s.update(data);
        byte[] sig = s.sign();
        s.initVerify(kp.getPublic());
        s.update(data);
        assertTrue(s.verify(sig));
        byte[] changed = sig.clone();
        // Flips the low bit of the last byte, a one-bit change that must make verification fail.
        changed[changed.length - 1] ^= 1;
        s.initVerify(kp.getPublic());
        s.update(data);
        assertFalse(s.verify(changed));
        return sig;
    }

    /** Whether the JDK's own alg verifies sig with the pair's public key. */
    private static boolean jdkVerifies(String alg, KeyPair kp, byte[] data, byte[] sig) throws Exception {
        // Gets the default provider's implementation, so the check does not depend on the token
        // provider's code.
        Signature s = Signature.getInstance(alg);
        // Re-encoding the public key through the JDK's KeyFactory hands the JDK signature a key of
        // its own classes instead of the token provider's key object.
        s.initVerify(KeyFactory.getInstance(kp.getPublic().getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())));
        s.update(data);
        return s.verify(sig);
    }

    private static X509Certificate selfSigned(KeyPair kp) throws Exception {
        X500Name name = new X500Name("CN=Token Test");
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
                DERNull.INSTANCE);
        V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
        // Serial 1 and equal issuer and subject make a self-signed certificate with fixed fields;
        // only the key and signature change between runs.
        gen.setSerialNumber(new ASN1Integer(1));
        gen.setIssuer(name);
        gen.setSubject(name);
        gen.setStartDate(new Time(new Date(0)));
        gen.setEndDate(new Time(new Date(4102444800000L)));
        // This algorithm must match the one placed after the TBS part below, since X.509 requires
        // the two signature algorithm fields to agree.
        gen.setSignature(alg);
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = gen.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        s.initSign(kp.getPrivate());
        s.update(tbs.getEncoded(ASN1Encoding.DER));
        // An X.509 Certificate is the SEQUENCE of the signed TBS part, its signature algorithm and
        // the signature as a BIT STRING.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
