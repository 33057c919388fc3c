package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extensions;
import org.junit.jupiter.api.Test;

class Asn1BuilderTest {

    /** EC P-256 certificates made with openssl: a self-signed root R and E, issued by R, with a URI name. */
    private static final byte[] ROOT = Base64.getDecoder().decode("MIIBbTCCAROgAwIBAgIUIcizX5yD5Mrpevma8RWiDLT1neswCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBUjAeFw0yNjEyMTMyMjMwNTBaFw0zNjEyMTAyMjMwNTBaMAwxCjAIBgNVBAMMAVIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQllNgJ7UMGDTHvwqP0KH7QgCQNVB4I0QCZhqWp4KS3oIKpAm3SFt1pBUBBRpodXI7QoAH+Jo1ABv24PYYmNd06o1MwUTAdBgNVHQ4EFgQUVB8HEvEr26rjojNniYNfDGaJjE4wHwYDVR0jBBgwFoAUVB8HEvEr26rjojNniYNfDGaJjE4wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEA6/dUGzz84Eivsj32lgrhbYo8qaMGuczFP0l+a3W44wgCIGrcP26mLbODHeqpe4JxogmK+rq4DRZb10GIVlvi9DGc");
    private static final byte[] LEAF = Base64.getDecoder().decode("MIIBXjCCAQSgAwIBAgIBBzAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAFSMB4XDTI2MTIxMzIyMzA1MFoXDTM2MTIxMDIyMzA1MFowDDEKMAgGA1UEAwwBRTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABKvpqcJfv7GiQkC82nQFzmj2/YorXbXbfZzeuADWBjnx5ThaOfm8nLrx1aW3yqRIZXgmWi/JjqaRv2ct+1XUVu+jVzBVMBMGA1UdEQQMMAqGCGh0dHA6Ly9hMB0GA1UdDgQWBBS0HCHUnxdkqk7e98FVWEecdeoUfTAfBgNVHSMEGDAWgBRUHwcS8SvbquOiM2eJg18MZomMTjAKBggqhkjOPQQDAgNIADBFAiAo9yqhLCypC5BkUMSi3tFmi1Ea1kj0sGiX3/roAeCBEgIhALlWlTmsN6v9cWKv68XvLsH+ZM2iB3U6fKWPk6J89BcN");

    private static X509Certificate jdk(final byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void certificateTemplateReadsAndReencodesOpensslCertificate() throws Exception {
        for (final byte[] der : new byte[][] {ROOT, LEAF}) {
            final X509Certificate x = jdk(der);
            final ASN1Node cert = Asn1Builder.decode("Certificate", der);
            final ASN1Node tbs = cert.get("tbsCertificate");
            assertEquals(2, ((AsnInteger) tbs.get("version")).intValue());
            assertEquals(x.getSerialNumber(), ((AsnInteger) tbs.get("serialNumber")).getValue());
            assertEquals(x.getIssuerX500Principal(), new X500Principal(Asn1Builder.encode(tbs.get("issuer"))));
            assertEquals(x.getSubjectX500Principal(), new X500Principal(Asn1Builder.encode(tbs.get("subject"))));
            assertEquals(x.getNotBefore(), ((AsnTime) tbs.get("validity").get("notBefore")).getDate());
            assertEquals(x.getNotAfter(), ((AsnTime) tbs.get("validity").get("notAfter")).getDate());
            assertEquals(x.getSigAlgOID(), cert.get("signatureAlgorithm").get("algorithm").toString());
            assertArrayEquals(x.getSignature(), ((BerBitString) cert.get("signature")).getBytes());
            final ASN1Node exts = tbs.get("extensions");
            final Set<String> critical = new HashSet<>();
            for (int i = 0; i < exts.size(); i++) {
                final String oid = exts.get(i).get("extnID").toString();
                assertArrayEquals(x.getExtensionValue(oid), Asn1Builder.encode(exts.get(i).get("extnValue")));
                if (exts.get(i).get("critical") != null && ((AsnBooleanValue) exts.get(i).get("critical")).booleanValue()) {
                    critical.add(oid);
                }
            }
            assertEquals(x.getCriticalExtensionOIDs(), critical);
            assertEquals(critical.size() + x.getNonCriticalExtensionOIDs().size(), exts.size());
            // The explicit [0] version and [3] extensions come back on re-encoding.
            assertArrayEquals(der, Asn1Builder.encode(cert));
            // X509CertImpl's stream walk: the tbsCertificate element is taken as read.
            final BerInputStream in = BerInputStream.fromBytes(der);
            in.readHeader();
            in.readHeader();
            assertArrayEquals(x.getTBSCertificate(), ((ASN1Certificate) Asn1Builder.decode(AsnUniversalType.ANY, in)).getEncoded());
        }
        // A GeneralName alternative read as OcspRevocationChecker2 reads an AIA location.
        final byte[] san = ((BerOctetString) Asn1Builder.decode(AsnUniversalType.OCTET_STRING, jdk(LEAF).getExtensionValue("2.5.29.17"))).getValue();
        final ASN1Node uri = Asn1Builder.decode("GeneralNames", san).get(0);
        assertEquals(6, Asn1Builder.tagNumber(uri.getTag().getId()));
        assertEquals("http://a", new AsnStringValue(uri).getString());
    }

    @Test
    void certificatePathEncodingsAreReadByTheJdk() throws Exception {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        final List<X509Certificate> path = Arrays.asList(jdk(LEAF), jdk(ROOT));
        final Object[] reversed = {Asn1Builder.decode("Certificate", ROOT, 0), Asn1Builder.decode("Certificate", LEAF, 0)};
        final byte[] pkiPath = Asn1Builder.encode(Asn1Builder.build("PkiPath", reversed));
        assertEquals(path, cf.generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath").getCertificates());
        final Object[] certs = {reversed[1], reversed[0]};
        final byte[] pkcs7 = Asn1Builder.encode(Asn1Builder.build("Pkcs7CertsCRLs", new Object[] {
            new ObjectIdentifier("1.2.840.113549.1.7.2"),
            new Object[] {1, new Object[0], new Object[] {new ObjectIdentifier("1.2.840.113549.1.7.1"), null}, certs, null, new Object[0]}}));
        assertEquals(path, cf.generateCertPath(new ByteArrayInputStream(pkcs7), "PKCS7").getCertificates());
        // Read back as CertificatePath reads a stream: count, then take each element's bytes.
        final ByteBuffer buf = Asn1Builder.read(new ByteArrayInputStream(pkiPath));
        assertEquals(2, Asn1Builder.decode("PkiPath", buf).size());
        buf.rewind();
        Asn1Builder.skipHeader(buf);
        for (final byte[] expected : new byte[][] {ROOT, LEAF}) {
            final ByteBuffer e = Asn1Builder.nextElement(buf);
            final byte[] got = new byte[e.remaining()];
            e.get(got);
            assertArrayEquals(expected, got);
        }
    }

    /** Our encoding read by the JDK, and the JDK's read by ours. */
    private static void roundTrip(final AbstractParameters spi, final AbstractParameters spi2, final String jdkName,
            final AlgorithmParameterSpec spec, final Class<? extends AlgorithmParameterSpec> type) throws Exception {
        final AlgorithmParameters ours = new AlgorithmParameters(spi, null, jdkName) { };
        final AlgorithmParameters back = new AlgorithmParameters(spi2, null, jdkName) { };
        ours.init(spec);
        final AlgorithmParameters jdk = AlgorithmParameters.getInstance(jdkName);
        jdk.init(ours.getEncoded());
        back.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), back.getEncoded());
        assertEquals(describe(spec), describe(jdk.getParameterSpec(type)));
        assertEquals(describe(spec), describe(back.getParameterSpec(type)));
    }

    private static String describe(final AlgorithmParameterSpec s) {
        if (s instanceof IvParameterSpec) {
            return Arrays.toString(((IvParameterSpec) s).getIV());
        }
        if (s instanceof RC2ParameterSpec) {
            return ((RC2ParameterSpec) s).getEffectiveKeyBits() + Arrays.toString(((RC2ParameterSpec) s).getIV());
        }
        if (s instanceof PBEParameterSpec) {
            return ((PBEParameterSpec) s).getIterationCount() + Arrays.toString(((PBEParameterSpec) s).getSalt());
        }
        final OAEPParameterSpec o = (OAEPParameterSpec) s;
        return o.getDigestAlgorithm() + o.getMGFAlgorithm() + ((MGF1ParameterSpec) o.getMGFParameters()).getDigestAlgorithm()
                + Arrays.toString(((PSource.PSpecified) o.getPSource()).getValue());
    }

    @Test
    void parameterEncodingsRoundTripThroughTheJdk() throws Exception {
        final byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0xA5);
        final byte[] iv8 = Arrays.copyOf(iv, 8);
        roundTrip(new IvParameters(), new IvParameters(), "AES", new IvParameterSpec(iv), IvParameterSpec.class);
        // 32 effective bits are written as the IV alone; the others with their RFC 8018 version code.
        for (final int bits : new int[] {40, 128, 300}) {
            roundTrip(new Rc2Parameters(), new Rc2Parameters(), "RC2", new RC2ParameterSpec(bits, iv8), RC2ParameterSpec.class);
        }
        final Rc2Parameters rc2 = new Rc2Parameters();
        rc2.engineInit(new RC2ParameterSpec(32, iv8));
        assertArrayEquals(new DEROctetString(iv8).getEncoded(), rc2.engineGetEncoded());
        rc2.engineInit(new DEROctetString(iv8).getEncoded());
        assertEquals(32, ((RC2ParameterSpec) rc2.engineGetParameterSpec(RC2ParameterSpec.class)).getEffectiveKeyBits());
        roundTrip(new PbeParameters(), new PbeParameters(), "PBEWithMD5AndDES", new PBEParameterSpec(iv8, 2048),
                PBEParameterSpec.class);
        roundTrip(new OaepParameters(), new OaepParameters(), "OAEP", new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, new PSource.PSpecified(iv8)), OAEPParameterSpec.class);
    }

    @Test
    void truncatedOrMismatchedInputGivesAsnParseException() throws Exception {
        for (final int n : new int[] {0, 1, 2, 3, 100, LEAF.length - 1}) {
            final byte[] cut = Arrays.copyOf(LEAF, n);
            assertThrows(AsnParseException.class, () -> Asn1Builder.decode("Certificate", cut));
            assertThrows(AsnParseException.class, () -> Asn1Builder.decode(AsnUniversalType.ANY, ByteBuffer.wrap(cut)));
        }
        assertThrows(AsnParseException.class, () -> Asn1Builder.decode("DSASignature", ROOT));
        assertThrows(AsnParseException.class, () -> Asn1Builder.decode(AsnUniversalType.OCTET_STRING, ROOT));
        // An indefinite length with no end-of-contents octets.
        assertThrows(AsnParseException.class, () -> Asn1Builder.decode("PkiPath", new byte[] {0x30, (byte) 0x80, 0x30, 0}));
        final Rc2Parameters rc2 = new Rc2Parameters();
        assertThrows(IOException.class, () -> rc2.engineInit(new byte[] {0x30, 0x0A, 0x02, 0x01, 0x3A}));
    }

    @Test
    void ocspResponseTemplatesFollowRfc6960Tagging() throws Exception {
        final Date time = new Date(1700000000000L);
        final org.bouncycastle.asn1.ocsp.CertID id = new org.bouncycastle.asn1.ocsp.CertID(
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE),
                new DEROctetString(new byte[20]), new DEROctetString(new byte[20]), new ASN1Integer(7));
        final SingleResponse single = new SingleResponse(id, new CertStatus(new RevokedInfo(new ASN1GeneralizedTime(time),
                CRLReason.lookup(CRLReason.keyCompromise))), new ASN1GeneralizedTime(time), null, (Extensions) null);
        final ResponseData data = new ResponseData(new ResponderID(new X500Name("CN=R")), new ASN1GeneralizedTime(time),
                new DERSequence(single), (Extensions) null);
        final BasicOCSPResponse basic = new BasicOCSPResponse(data, new AlgorithmIdentifier(
                new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")), new DERBitString(new byte[] {1, 2}),
                new DERSequence(ASN1Primitive.fromByteArray(ROOT)));
        final byte[] der = new OCSPResponse(new OCSPResponseStatus(0), new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                new DEROctetString(basic))).getEncoded();

        final ASN1Node root = Asn1Builder.decode("OCSPResponse", der, 0);
        assertEquals(0, ((EnumeratedValue) root.get("responseStatus")).intValue());
        assertEquals(new ObjectIdentifier("1.3.6.1.5.5.7.48.1.1"), root.get("responseBytes").get("responseType"));
        final ByteBuffer buffer = ((BerOctetString) root.get("responseBytes").get("response")).toByteBuffer();
        final ASN1Node tbs = Asn1Builder.decode("BasicOCSPResponse", buffer).get("tbsResponseData");
        final ASN1Node responder = tbs.get("responderID");
        assertEquals(1, Asn1Builder.tagNumber(responder.getTag().getId()));
        final ByteBuffer name = ByteBuffer.wrap(Asn1Builder.encode(responder));
        Asn1Builder.skipHeader(name);
        assertEquals(new X500Principal("CN=R"), new X500Principal(Arrays.copyOfRange(name.array(), name.position(), name.limit())));
        final ASN1Node resp = tbs.get("responses").get(0);
        final ASN1Node status = resp.get("certStatus");
        assertEquals(1, Asn1Builder.tagNumber(status.getTag().getId()));
        assertEquals(CRLReason.keyCompromise, ((EnumeratedValue) status.get("revocationReason")).intValue());
        assertEquals(time, ((AsnTime) status.get("revocationTime")).getDate());
        assertNull(resp.get("nextUpdate"));
        assertArrayEquals(id.getEncoded(), Asn1Builder.encode(resp.get("certID")));
        buffer.rewind();
        Asn1Builder.skipHeader(buffer);
        assertArrayEquals(data.getEncoded(), Asn1Builder.decode(AsnUniversalType.ANY, buffer).getEncoded());
        Asn1Builder.nextElement(buffer);
        Asn1Builder.nextElement(buffer);
        Asn1Builder.skipHeader(buffer);
        Asn1Builder.skipHeader(buffer);
        assertEquals(ByteBuffer.wrap(ROOT), Asn1Builder.nextElement(buffer));
    }

    @Test
    void choicesAndFieldTagsFollowTheirModules() throws Exception {
        // CMS (implicit tags): originatorKey [1] inside the explicit [0] originator field.
        final ASN1Node key = Asn1Builder.build("OriginatorPublicKey", new Object[] {
            new Object[] {new ObjectIdentifier("1.2.840.10045.2.1"), null}, new byte[] {4, 1}}).implicitTag(Asn1Builder.contextTag(1));
        final ASN1Node originator = Asn1Builder.choice("OriginatorIdentifierOrKey", key).explicitTag(Asn1Builder.contextTag(0));
        final BerOctetString skid = new BerOctetString(new byte[] {9});
        skid.implicitTag(Asn1Builder.contextTag(0));
        final ASN1Node rid = Asn1Builder.choice("KeyAgreeRecipientIdentifier", Asn1Builder.build("IssuerAndSerialNumber",
                new Object[] {Asn1Builder.decode("Name", new X500Principal("CN=R").getEncoded(), 0), BigInteger.TEN}));
        final ASN1Node kari = Asn1Builder.build("KeyAgreeRecipientInfo", new Object[] {3, originator, null,
            new Object[] {new ObjectIdentifier("1.3.132.1.11.1"), null},
            new Object[] {Asn1Builder.build("RecipientEncryptedKey", new Object[] {rid, new byte[] {5}})}}).implicitTag(Asn1Builder.contextTag(1));
        final byte[] der = Asn1Builder.encode(Asn1Builder.choice("CMSRecipientInfo", kari));
        final ASN1TaggedObject t = (ASN1TaggedObject) ASN1Primitive.fromByteArray(der);
        assertEquals(1, t.getTagNo());
        final ASN1Sequence s = ASN1Sequence.getInstance(t, false);
        final ASN1TaggedObject orig = (ASN1TaggedObject) s.getObjectAt(1);
        assertEquals(0, orig.getTagNo());
        assertEquals(1, ((ASN1TaggedObject) orig.getExplicitBaseObject()).getTagNo());

        final ASN1Node back = Asn1Builder.decode("CMSRecipientInfo", der);
        assertEquals(1, Asn1Builder.tagNumber(back.getTagged(Asn1Builder.contextTag(0)).getTag().getId()));
        assertArrayEquals(new byte[] {4, 1}, ((BerBitString) back.getTagged(Asn1Builder.contextTag(0)).get("publicKey")).getBytes());
        assertNull(back.getTagged(Asn1Builder.contextTag(1)));
        final ASN1Node backRid = back.get("recipientEncryptedKeys").get(0).get("rid");
        assertEquals(16, Asn1Builder.tagNumber(backRid.getTag().getId()));
        assertEquals(BigInteger.TEN, ((AsnInteger) backRid.get("serialNumber")).getValue());
        assertArrayEquals(der, Asn1Builder.encode(back));
        final ASN1Node chosen = Asn1Builder.choice("RecipientIdentifier", skid);
        assertArrayEquals(new byte[] {(byte) 0x80, 1, 9}, Asn1Builder.encode(chosen));
        assertArrayEquals(new byte[] {9}, ((BerOctetString) Asn1Builder.decode("RecipientIdentifier",
                Asn1Builder.encode(chosen)).get("subjectKeyIdentifier")).getValue());

        // CMP (explicit tags) and CRMF (implicit): a body and a CertTemplate with a Name (a CHOICE) in [3].
        final ASN1Node body = Asn1Builder.build("CertConfirmContent", Arrays.asList(Asn1Builder.build("CMPCertStatus",
                new Object[] {new byte[] {1}, BigInteger.ONE, null}))).explicitTag(Asn1Builder.contextTag(24));
        final ASN1Node template = Asn1Builder.build("CertTemplate", new Object[] {null, BigInteger.ONE, null,
            Asn1Builder.decode("Name", new X500Principal("CN=R").getEncoded()).implicitTag(Asn1Builder.contextTag(3))});
        final ASN1Node name = Asn1Builder.decode("Name", new X500Principal("CN=R").getEncoded()).explicitTag(Asn1Builder.contextTag(4));
        final ASN1Node header = Asn1Builder.build("PKIHeader", new Object[] {2, name, name,
            new Date(0), null, null, null, null, null, null, "x"});
        final byte[] msg = Asn1Builder.encode(Asn1Builder.build("PKIMessage", new Object[] {header, body,
            new byte[] {7}, Arrays.asList(Asn1Builder.decode(AsnUniversalType.ANY, LEAF))}));
        final ASN1Sequence m = ASN1Sequence.getInstance(msg);
        assertEquals(24, ((ASN1TaggedObject) m.getObjectAt(1)).getTagNo());
        assertTrue(((ASN1TaggedObject) m.getObjectAt(1)).getExplicitBaseObject() instanceof ASN1Sequence);
        final ASN1Sequence h = (ASN1Sequence) m.getObjectAt(0);
        assertEquals(4, ((ASN1TaggedObject) h.getObjectAt(1)).getTagNo());
        assertEquals(new DERUTF8String("x"), ASN1Sequence.getInstance((ASN1TaggedObject) h.getObjectAt(4), true).getObjectAt(0));
        final ASN1Encodable issuer = ASN1Sequence.getInstance(Asn1Builder.encode(template)).getObjectAt(1);
        assertEquals(3, ((ASN1TaggedObject) issuer).getTagNo());
        assertTrue(((ASN1TaggedObject) issuer).getExplicitBaseObject() instanceof ASN1Sequence);
        // Read by child index, as CmpResponseMessageBase reads a response.
        final ASN1Node read = Asn1Builder.decode("PKIMessage", msg);
        assertEquals(2, ((AsnInteger) read.get(0).get(0)).intValue());
        assertEquals(new Date(0), ((AsnTime) read.get(0).get(3)).getDate());
        assertEquals("x", read.get(0).get(10).get(0).toString());
        assertEquals(24, Asn1Builder.tagNumber(read.get(1).getTag().getId()));
        assertArrayEquals(new byte[] {7}, ((BerBitString) read.get(2)).getBytes());
        assertArrayEquals(LEAF, read.get(3).get(0).getEncoded());
        assertEquals(new ASN1Enumerated(3), ASN1Primitive.fromByteArray(Asn1Builder.encode(
                Asn1Builder.build(AsnEnumerated.INSTANCE, 3))));
    }
}
