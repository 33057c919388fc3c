/*
 * Checks that the provider's CMS recipient-info classes build and reopen key-transport and
 * key-agreement entries, and that they open the recipients of a fixed enveloped message. Each
 * round trip builds an entry for a certificate, encodes it with Asn1Builder, parses it back
 * through a SEQUENCE template and decrypts the content key with the matching private key. The
 * fixed message is walked with Bouncy Castle ASN.1 classes to reach its recipients and its
 * encrypted content, and the payload is decrypted with the recovered key. In the key-agreement and
 * OpenSSL tests, decrypting with keys generated on the spot, unrelated to any certificate, must
 * throw CMSException. setUp must run first so the JsafeJCE provider and the shared context exist.
 */
package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Builds and opens CMS key-transport and key-agreement recipient infos, ours and OpenSSL's. */
class RecipientInfoTest {

    /**
     * Base64 text of the certificate used for key transport; b64 accepts its line breaks, and its
     * serial number and issuer must reappear in the parsed entries.
     */
    private static final String RSA_CERT = """
            MIIC+zCCAeOgAwIBAgIUMygv7/9iLmo5xDnfgOaRXeWggegwDQYJKoZIhvcNAQELBQAwDDEKMAgGA1UEAwwBcjAgFw0yNjEyMTMy
            MjQwMDBaGA8yMTI2MTExOTIyNDAwMFowDDEKMAgGA1UEAwwBcjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALAungHx
            bHd7KbNL9BCuSPe9Ce5HHXYZw4M5f4p2CxDm7r83oYPsywXw0i7oHBrS0blS94jFvupz62nXXgFRI2uxZJ5T5eBd+I8giRYre4at
            ElWe9Nu+hvwckHADkso7Ki4MlwFSxszbZecTvevHCzSYye5Wq5KyBzNVf1wW685yWemGaxk38LKtCQU6DtCQpjT96Nt4grbs7BLU
            +M3EjATfuYuW84pcqF1Yiqxh7y9RbKgMgx8fxMkHC1RwjccF0JdRNc9BCSQjsaiEBSUm3pRdriQ5RFJZX35WdWfJCLjnco2O/kIT
            Qro1aeq2ZDx85V1Ra7aTpkAmO8d2dvlbZOECAwEAAaNTMFEwHQYDVR0OBBYEFNjvXcasfqg07bazcZj42H3u6BtXMB8GA1UdIwQY
            MBaAFNjvXcasfqg07bazcZj42H3u6BtXMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBABXOUlfUFo9b6uEEhrn1
            6MSM+K07/Z4e1pRkexpcI0berg/iinn44otSg5Yb0+WSdTXf9cCHczZhVNKtaJlFmaXbljH7MAhdRliBYNYklrVa7hTIXr/GiYJE
            ctUluonNg0OO+9iZWWc/CTj46sY9lUPEDApRqBMOpcxlhnESdFGcGn/89GWOTmjNNdtXVPPV/5ZVuOqslwG43Jo3jXvwwZHSDdHy
            dhp589KYxFQT+bpF+fXO5J+rS8xcOFVnpNpmsX7utLgREFD8ZUUUTi+3Zs6UH4KBzxHXBiXYDsBm0iDkj1iFlTpBjiqHBeLIKe6d
            zx/e8q943TcBFC8vmn2gEmg=""";
    /**
     * PKCS#8 private key read by KeyFactory as RSA; it must pair with RSA_CERT, or the
     * key-transport decrypts would not return the content key.
     */
    private static final String RSA_KEY = """
            MIIEuwIBADANBgkqhkiG9w0BAQEFAASCBKUwggShAgEAAoIBAQCwLp4B8Wx3eymzS/QQrkj3vQnuRx12GcODOX+KdgsQ5u6/N6GD
            7MsF8NIu6Bwa0tG5UveIxb7qc+tp114BUSNrsWSeU+XgXfiPIIkWK3uGrRJVnvTbvob8HJBwA5LKOyouDJcBUsbM22XnE73rxws0
            mMnuVquSsgczVX9cFuvOclnphmsZN/CyrQkFOg7QkKY0/ejbeIK27OwS1PjNxIwE37mLlvOKXKhdWIqsYe8vUWyoDIMfH8TJBwtU
            cI3HBdCXUTXPQQkkI7GohAUlJt6UXa4kOURSWV9+VnVnyQi453KNjv5CE0K6NWnqtmQ8fOVdUWu2k6ZAJjvHdnb5W2ThAgMBAAEC
            ggEAGTPh+Icvq/vbYEGqPUShPYc2R3a22TEgTcJI42a1eIqAdqwfl76k4Emt13Xup0unIqqirFcVU3aXo4Fiei/AMGSk7x0zUiA/
            MUJHOfuoZQCXEdZ2UoTzzFbNtqhcND+4bfPxGghcVevArQie735+tNxybnzJeGetLgO5/1NsEhD+0HNkV50bLnekNnxnN8Zf/37d
            cdW0xNmIRe8XfgDDNJe4qrRdwImaOSR825dlkn32YgYHduGrApP5x7ofnLA/EXSFuujzgpO5+/p3lSykFUQ0FgmF5ECDUzlD8LcP
            kXlf7cMl+LhCmDiJPqKTBHMkmUozfy+/KpFw3fg+2TiJUQKBgQDanIqSzXPwevBubnWAlsCRqWbbDM6exggZZVVIao/ZiJWRD7JQ
            ggMQjToH7TSjmw+goV0eM6ETVcNthyJBIKVb6SYjzIbyX5vTjsg/iQPgBEm8XrT+PGSpVn/TXztbt8WfMH/8oFvfBRJw5/XibgBU
            UpDk7iX7DxbwvWHqzS3drQKBgQDOUGQ3daRNq8t+ppa+OeDoSOI0GXPVggVCilhbFDNhe/bIpzpXCnFiN4mUhXGVsUT3zJC3K4aB
            fjbotlf06zGFs1cjZKhGBWeoXnq2TPfzuX6KPtLWRWdiP9omqZSvlX2lnwCKhgxi9QfYLvdnJ5V4C2mydodvw4QgYAngJ7dihQJ/
            WoR23FI1r104MIGMJbJGCgoajJjA9P0KXXmX1mRJK8liJK5bJvquSiwv2xhcs2GBFwG5jMfT6i2YvcE2bcEWtvfS0v/c4H62BuMY
            Bza0ZA1iepy8VIitJXCrfNnxughdy4xJclDzuWRgPl/Nb/QcLs4BMMlq8IlO9l90K8TJOQKBgQC0u6H/H3RugjeC3Gajf8pxUh+u
            qjlZ6Uu4Tb83Ekwscs7uWeh2hXRsKODCFeA51Q/oz/BaNavf1nQ9ijclG7/HMyL7o1rx9BwpV5LCDk0L2gxrCLvj7uqxG+R8CARz
            iE6IfvCXaPSC38oebI5YdEmw3raaGtFsa+dcASXFkqVIjQKBgFZL/0/lVoTgkcbxJYvbheKPbz4hyLYF8XR/wqh5qQMCk3jf647k
            Gqny0+T9tUhZmgimsSayFcY1A70BK+e2ZP/tNrCVDq80D2Jp1oo1k8hYRGG9mmc+sWApIQ7WafZGbw2XICFpujpj+3QBMzRLVSCs
            QH5HpmKj34/ToQCOX/Yt""";
    /**
     * Certificate used for key agreement; keyAgreementRoundTrip compares its serial number with
     * the parsed entry.
     */
    private static final String EC_CERT = """
            MIIBcDCCARWgAwIBAgIUDX4/XcR6btLr0st6pjeEV/dXHlswCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBZTAgFw0yNjEyMTMyMjQw
            MDBaGA8yMTI2MTExOTIyNDAwMFowDDEKMAgGA1UEAwwBZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABC0k+//bfm3x7gc7lufc
            sw2XgsaXwzI4M1FMjdWA0M9IQIBenb2SerKpX8SzIkMXupORim9xFwY4ehgxqeF29zCjUzBRMB0GA1UdDgQWBBQBfEKiFeNjRGyr
            91ZXpbRPEl2AuDAfBgNVHSMEGDAWgBQBfEKiFeNjRGyr91ZXpbRPEl2AuDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kA
            MEYCIQD6ECtFnDpzMY3HQ3ImHXT5jsJOH7d9ImbTvnhapyniFgIhAKQgrtuqqzTBBPspFL+B8399//sS8G64AinHtiu2R1up""";
    /**
     * PKCS#8 private key read as EC, used as the recipient key in every successful key-agreement
     * decrypt.
     */
    private static final String EC_KEY = """
            MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgd1BgCX22BkSq9RxYxvAqtelCGm8BTiwOt+8bCbjEBbKhRANCAAQt
            JPv/235t8e4HO5bn3LMNl4LGl8MyODNRTI3VgNDPSECAXp29knqyqV/EsyJDF7qTkYpvcRcGOHoYManhdvcw""";
    /** openssl cms -encrypt -aes128 -recip rsa.pem -recip ec.pem of "hello cms". */
    private static final String ENVELOPED = """
            MIICTwYJKoZIhvcNAQcDoIICQDCCAjwCAQIxggH3MIIBPAIBADAkMAwxCjAIBgNVBAMMAXICFDMoL+//Yi5qOcQ534DmkV3loIHo
            MA0GCSqGSIb3DQEBAQUABIIBADgTz8L+kTSVLD9/MuyFlkZ5Moubi5bW1SGkn5kC3wA8hcy4mYCC8si6hBgCCdgBT3d6FnMZMBAP
            IVxr2Ay3V3EOPldhVD4Rr604XCinTMmKkhMk9TLJgRoIRR2WjsBE2Ju7/RAKf2FosWvj7CTf2XJkIr3fWLJn6usMAwgVUy1VLRLm
            v4dPo4Yfau0AWuXBm95P+ngNxot9SdwQ+vvYfqXQsisvw3MB93NznH589md4uMwKKmUrlzjw9LEOKfYQAw0swzzeQCiwxrcIfo4y
            zTrn9NawEeZwQWVvslVnX4Rmwmdf3bfYqLzjooPwCvZU5D50kWq+u79a/iQe033FZi2hgbQCAQOgUaFPMAkGByqGSM49AgEDQgAE
            wDLQAMRtGOq3L94uFjuFw0BXcdZ5DPPny4rGEUl6635WLEl90j6xcmhPReTYF0KFgbvuIrZZic6JQlyUZO8I5zAYBgkrgQUQhkg/
            AAIwCwYJYIZIAWUDBAEFMEIwQDAkMAwxCjAIBgNVBAMMAWUCFA1+P13Eem7S69LLeqY3hFf3Vx5bBBhbSe8VvcctvceAlIxMqfrn
            qITP/9ygAqcwPAYJKoZIhvcNAQcBMB0GCWCGSAFlAwQBAgQQu8nHCrSU2CQ0QapAcAdpOYAQV2wWtXvguEwDRNgDUILcJw==""";

    /**
     * Context handed to every builder and parser below; it is only set in setUp, so it is null
     * until that runs.
     */
    private static FipsContext ctx;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Fixed 16-byte AES content key, so a decrypted key can be compared with known bytes.
     */
    private static final SecretKey CEK = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
        15, 16}, "AES");

    @BeforeAll
    static void setUp() {
        // Registers the provider so the lookups by the name JsafeJCE in the helpers and tests
        // resolve.
        Security.addProvider(new JsafeJCE());
        ctx = GlobalFipsContext.getCurrent();
    }

    private static byte[] b64(final String s) {
        // The MIME decoder skips the line breaks left in the text blocks, which the basic decoder
        // would reject.
        return Base64.getMimeDecoder().decode(s);
    }

    private static X509Certificate cert(final String s) throws Exception {
        // No provider is named, so the most preferred registered provider offering X.509 parses
        // the certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(b64(s)));
    }

    private static PrivateKey key(final String alg, final String s) throws Exception {
        // Parses PKCS#8 bytes through the JsafeJCE key factory for the given algorithm name.
        return KeyFactory.getInstance(alg, "JsafeJCE").generatePrivate(new PKCS8EncodedKeySpec(b64(s)));
    }

    private static PrivateKey newKey(final String alg) throws Exception {
        // Makes a fresh key pair unrelated to any certificate here, so decrypts with it must fail;
        // EC uses the secp256r1 curve and any other name gets a 2048-bit key.
        final KeyPairGenerator g = KeyPairGenerator.getInstance(alg, "JsafeJCE");
        if (alg.equals("EC")) {
            g.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            g.initialize(2048);
        }
        return g.generateKeyPair().getPrivate();
    }

    /** DER of a RecipientInfo alternative read back under its own SEQUENCE template. */
    private static ASN1Node decode(final String template, final byte[] der) {
        // Overwrites the outer tag byte with the SEQUENCE tag 0x30 so an alternative that carries
        // a context tag in the CHOICE parses under its plain SEQUENCE template; the caller's array
        // is changed in place, and an entry whose tag is already 0x30 stays the same.
        der[0] = 0x30;
        return Asn1Builder.decode(template, der, 0);
    }

    private static KeyAgreeRecipientInfoImpl kari(final byte[] der) throws Exception {
        // Parses one key-agreement entry and returns its first recipient, so the entry must name
        // at least one recipient.
        return new KeyAgreeRecipientInfos(decode("KeyAgreeRecipientInfo", der), ctx).getRecipientInfos().get(0);
    }

    @Test
    void keyTransportRoundTrip() throws Exception {
        final X509Certificate cert = cert(RSA_CERT);
        final PrivateKey priv = key("RSA", RSA_KEY);
        // Covers three transport algorithms, plain RSA, RSA-OAEP with SHA-256 and an RSA-KEM
        // scheme; each name is also the assertion message, so a failure shows which one broke.
        for (final String alg : new String[] {"RSA", "RSA/ECB/OAEPWithSHA256AndMGF1Padding",
            "RSA-KEM-KWS/AES-KWP/SSKDFwithSHA256"}) {
            final ASN1Node built = new KeyTransRecipientInfoImpl(cert, alg, null, 256)
                    .buildRecipientInfo(CEK, "AES", 128, RANDOM, ctx);
            // The entry is encoded and read back, so the checks below see the parsed encoding
            // rather than the builder's own object.
            final KeyTransRecipientInfoImpl ri = new KeyTransRecipientInfoImpl(
                    decode("KeyTransRecipientInfo", Asn1Builder.encode(built)), ctx);
            assertEquals(cert.getSerialNumber(), ri.getSerialNumber(), alg);
            assertEquals(cert.getIssuerX500Principal(), ri.getIssuer(), alg);
            // Decrypting with the certificate's private key must return exactly the bytes of CEK.
            assertArrayEquals(CEK.getEncoded(), ri.decrypt(new KeyContainer(priv, null, null)), alg);
        }
    }

    @Test
    void keyAgreementRoundTrip() throws Exception {
        final X509Certificate cert = cert(EC_CERT);
        // A 16-byte key is AES-wrapped; a 5-byte (RC2-40) key is RC2-wrapped with RC2 version 58.
        for (final SecretKey cek : new SecretKey[] {CEK, new SecretKeySpec(new byte[] {9, 8, 7, 6, 5}, "RC2")}) {
            // Each content key is built, encoded and reparsed through kari, so both key sizes pass
            // through the full encoding.
            final ASN1Node built = new KeyAgreeRecipientInfoImpl(cert).buildRecipientInfo(cek, "AES", 0, RANDOM, ctx);
            final KeyAgreeRecipientInfoImpl ri = kari(Asn1Builder.encode(built));
            assertEquals(cert.getSerialNumber(), ri.getRecipientSerialNumber());
            assertArrayEquals(cek.getEncoded(), ri.decrypt(new KeyContainer(key("EC", EC_KEY), null, null)));
            // A fresh EC key on the same curve but unrelated to the certificate must make decrypt
            // throw CMSException.
            assertThrows(CMSException.class, () -> ri.decrypt(new KeyContainer(newKey("EC"), null, null)));
        }
    }

    @Test
    void opensslEnvelopedData() throws Exception {
        // Element 1 of the outer ContentInfo is the explicitly tagged content; unwrapping it
        // yields the EnvelopedData sequence, whose element 1 is read as the recipient set and
        // element 2 as the encrypted content info.
        final ASN1Sequence env = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(
                ASN1Sequence.getInstance(b64(ENVELOPED)).getObjectAt(1)).getExplicitBaseObject());
        final ASN1Set ris = ASN1Set.getInstance(env.getObjectAt(1));
        // Entries are taken in the order of the encoded set: the first is read as key transport
        // and the second as key agreement.
        final KeyTransRecipientInfoImpl ktri = new KeyTransRecipientInfoImpl(
                decode("KeyTransRecipientInfo", ris.getObjectAt(0).toASN1Primitive().getEncoded()), ctx);
        final KeyAgreeRecipientInfoImpl kari = kari(ris.getObjectAt(1).toASN1Primitive().getEncoded());
        final PrivateKey rsa = key("RSA", RSA_KEY);
        final byte[] cek = ktri.decrypt(new KeyContainer(rsa, null, null));
        // Naming the provider explicitly in the KeyContainer must give the same content key as
        // leaving it null.
        assertArrayEquals(cek, ktri.decrypt(new KeyContainer(rsa, null, Security.getProvider("JsafeJCE"))));
        // Both recipients must unwrap the same content key from the OpenSSL message.
        assertArrayEquals(cek, kari.decrypt(new KeyContainer(key("EC", EC_KEY), null, null)));

        final ASN1Sequence eci = ASN1Sequence.getInstance(env.getObjectAt(2));
        // Decrypting the payload shows that the recovered key is the one the message was encrypted
        // under.
        final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", "JsafeJCE");
        // The IV is the octet string at element 1 of the algorithm identifier, which sits at
        // element 1 of the encrypted content info.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(ASN1OctetString.getInstance(
                ASN1Sequence.getInstance(eci.getObjectAt(1)).getObjectAt(1)).getOctets()));
        // Element 2 is the implicitly tagged encrypted content, so the octet string is read with
        // explicit set to false.
        final byte[] content = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(eci.getObjectAt(2)), false)
                .getOctets();
        assertEquals("hello cms", new String(c.doFinal(content), "US-ASCII"));

        // Fresh keys unrelated to the message must make both recipients throw CMSException.
        assertThrows(CMSException.class, () -> ktri.decrypt(new KeyContainer(newKey("RSA"), null, null)));
        assertThrows(CMSException.class, () -> kari.decrypt(new KeyContainer(newKey("EC"), null, null)));
    }
}
