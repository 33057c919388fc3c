/*
 * Holds the parsed fields of a certificate's to-be-signed part. The constructor keeps the original
 * bytes and parses them once with Bouncy Castle into tbs. It builds the issuer and subject
 * principals, the signature AlgorithmIdentifierParser and, when present, the ExtensionParser from
 * the given node. Plain getters read straight from tbs, while the key usage, extended key usage,
 * basic constraints and alternative-name getters each call value(), which fetches the extension by
 * OID and parses it again on every call. The public key is the only mutable state: getPublicKey
 * builds it once under the object's lock and then reuses it.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.provider.PSSParameterSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;

/**
 * The fields of a certificate's tbsCertificate; extension values are decoded when asked for, and
 * the public key is built on first use through the context's key factory.
 */
final class TbsCertificate {

    /**
     * Kept only so getPublicKey can pick a key factory.
     */
    private final FipsContext context;
    private final List<DeviceType> providers;
    /**
     * The node's exact bytes; getEncoded hands out copies, so this array is never changed after
     * construction.
     */
    private final byte[] encoded;
    private final TBSCertificate tbs;
    private final AlgorithmIdentifierParser sigAlg;
    private final X500Principal issuer;
    private final X500Principal subject;
    private final ExtensionParser extensions;
    /**
     * Null until the first getPublicKey call; it is only read and written inside that synchronized
     * method.
     */
    private PublicKey publicKey;

    TbsCertificate(final FipsContext context, final List<DeviceType> providers, final ASN1Node node)
            throws CertificateException {
        this.context = context;
        this.providers = providers;
        // tbs is parsed from these bytes, while the signature algorithm and extensions come from
        // the node's own children, so both views describe one encoding.
        this.encoded = node.getEncoded();
        try {
            this.tbs = TBSCertificate.getInstance(encoded);
            this.issuer = new X500Principal(tbs.getIssuer().getEncoded(ASN1Encoding.DER));
            this.subject = new X500Principal(tbs.getSubject().getEncoded(ASN1Encoding.DER));
            this.sigAlg = new AlgorithmIdentifierParser(node.get("signature"));
            final ASN1Node ext = node.get("extensions");
            // An absent extensions field leaves this null, so hasExtensions is false and every
            // extension getter returns null, or -1 for basic constraints.
            this.extensions = ext == null ? null : new ExtensionParser(ext, 16);
        } catch (IOException | RuntimeException e) {
            throw new CertificateParsingException("Invalid encoding", e);
        }
    }

    void checkValidity(final Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        // The bounds are inclusive, because after and before are strict: a date equal to NotAfter
        // or NotBefore passes. Expiry is tested first.
        if (date.after(getNotAfter())) {
            throw new CertificateExpiredException("NotAfter: " + getNotAfter());
        }
        if (date.before(getNotBefore())) {
            throw new CertificateNotYetValidException("NotBefore: " + getNotBefore());
        }
    }

    int getVersion() {
        return tbs.getVersionNumber();
    }

    BigInteger getSerial() {
        return tbs.getSerialNumber().getValue();
    }

    X500Principal getIssuer() {
        return issuer;
    }

    X500Principal getSubject() {
        return subject;
    }

    Date getNotBefore() {
        return tbs.getStartDate().getDate();
    }

    Date getNotAfter() {
        return tbs.getEndDate().getDate();
    }

    AlgorithmIdentifierParser getSigAlg() {
        return sigAlg;
    }

    /** The RSASSA-PSS salt length and trailer field; the digest is part of the signature name. */
    AlgorithmParameterSpec getSigParams() {
        // Null when the signature AlgorithmIdentifier carries no parameters; otherwise they are
        // read as RSASSA-PSS parameters, with Bouncy Castle's defaults for fields left out.
        final byte[] params = sigAlg.getParameters();
        if (params == null) {
            return null;
        }
        final RSASSAPSSparams pss = RSASSAPSSparams.getInstance(params);
        return new PSSParameterSpec(pss.getSaltLength().intValue(), pss.getTrailerField().intValue());
    }

    SigAlgInfo getSigAlgInfo() {
        // A new view on each call; as an inner class it reads sigAlg through this object rather
        // than copying it.
        return new SigAlgInfo();
    }

    boolean[] getIssuerUid() {
        // A minimum of 0 makes the array exactly as long as the bit string; null when the unique
        // ID is absent.
        return bits(tbs.getIssuerUniqueId(), 0);
    }

    boolean[] getSubjectUid() {
        return bits(tbs.getSubjectUniqueId(), 0);
    }

    /** At least nine flags, as many as the named key usages. */
    boolean[] getKeyUsage() {
        final ASN1Primitive v = value("2.5.29.15");
        // Example: a bit string of one byte 0xA0 with 5 pad bits yields flags 0 and 2 set, padded
        // with false up to nine entries.
        return v == null ? null : bits(ASN1BitString.getInstance(v), 9);
    }

    List<String> getExtKeyUsage() {
        final ASN1Primitive v = value("2.5.29.37");
        if (v == null) {
            return null;
        }
        final List<String> out = new ArrayList<>();
        try {
            // Every element must be an OID; any other element makes getInstance throw
            // IllegalArgumentException, which is rethrown as AsnParseException.
            for (final ASN1Encodable e : ASN1Sequence.getInstance(v)) {
                out.add(ASN1ObjectIdentifier.getInstance(e).getId());
            }
        } catch (IllegalArgumentException e) {
            throw new AsnParseException(e.getMessage(), e);
        }
        // Dotted OID strings, kept in encoding order.
        return Collections.unmodifiableList(out);
    }

    /** -1 for an end entity; else the path length limit, Integer.MAX_VALUE when there is none. */
    int getBasicConstraints() {
        final ASN1Primitive v = value("2.5.29.19");
        // With no extension, or with cA false, the result is -1. A CA with pathLenConstraint 0
        // gives 0; a CA with no constraint gives Integer.MAX_VALUE.
        final BasicConstraints bc = v == null ? null : BasicConstraints.getInstance(v);
        if (bc == null || !bc.isCA()) {
            return -1;
        }
        return bc.getPathLenConstraint() == null ? Integer.MAX_VALUE : bc.getPathLenConstraint().intValue();
    }

    Collection<List<?>> getSubjectAltNames() {
        return names("2.5.29.17");
    }

    Collection<List<?>> getIssuerAltNames() {
        return names("2.5.29.18");
    }

    boolean hasExtensions() {
        return extensions != null;
    }

    ExtensionParser getExtensions() {
        return extensions;
    }

    /** Falls back to a key that only carries the encoding when no key factory takes it. */
    synchronized PublicKey getPublicKey() {
        if (publicKey == null) {
            final SubjectPublicKeyInfo spki = tbs.getSubjectPublicKeyInfo();
            // The name comes from the key's OID and may be null; only the fallback key below
            // handles that case.
            final String alg = AlgorithmLookup.getName(AlgorithmId.forOid(spki.getAlgorithm().getAlgorithm().getId()), null);
            try {
                final byte[] der = spki.getEncoded(ASN1Encoding.DER);
                try {
                    // Any failure of the factory, checked or runtime, goes to the fallback, so a
                    // certificate with an unknown key type still yields a key object.
                    publicKey = EngineFactory.getKeyFactory(alg, context, providers, null)
                            .engineGeneratePublic(new X509EncodedKeySpec(der));
                } catch (java.security.GeneralSecurityException | RuntimeException e) {
                    // With no known name, the dotted OID stands in as the algorithm string.
                    publicKey = new EncodedKey(alg != null ? alg : spki.getAlgorithm().getAlgorithm().getId(), der);
                }
            } catch (IOException e) {
                // Only re-encoding the SubjectPublicKeyInfo can throw this.
                throw new AsnParseException(e.getMessage(), e);
            }
        }
        return publicKey;
    }

    byte[] getEncoded() {
        // The copy keeps callers from changing the stored encoding.
        return encoded.clone();
    }

    @Override
    public String toString() {
        final String nl = ByteArrayUtil.LINE_SEPARATOR;
        final StringBuilder sb = new StringBuilder();
        sb.append("  Version: V").append(getVersion()).append(nl);
        sb.append("  Subject: ").append(subject).append(nl);
        sb.append("  Signature Algorithm: ").append(sigAlg).append(nl);
        // Printing calls getPublicKey, so it can build and cache the key and takes this object's
        // lock.
        sb.append("  Key: ").append(getPublicKey()).append(nl);
        sb.append("  Validity: [From: ").append(getNotBefore()).append(", To: ").append(getNotAfter()).append("]").append(nl);
        sb.append("  Issuer: ").append(issuer).append(nl);
        // Hexadecimal without a prefix; a serial of 255 prints as ff.
        sb.append("  SerialNumber: ").append(getSerial().toString(16)).append(nl);
        if (extensions != null) {
            sb.append("  Critical extensions: ").append(extensions.getCriticalOids()).append(nl);
            sb.append("  Non-critical extensions: ").append(extensions.getNonCriticalOids()).append(nl);
        }
        return sb.toString();
    }

    private ASN1Primitive value(final String oid) {
        // Null when there are no extensions or the OID is not among them.
        final byte[] v = extensions == null ? null : extensions.getExtension(oid);
        try {
            return v == null ? null : ASN1Primitive.fromByteArray(v);
        } catch (IOException e) {
            // Bytes that do not parse as one ASN.1 object are reported with the OID they came
            // from.
            throw new AsnParseException("Invalid extension " + oid, e);
        }
    }

    private static boolean[] bits(final ASN1BitString s, final int min) {
        if (s == null) {
            return null;
        }
        final byte[] b = s.getBytes();
        // Length is the count of significant bits, raised to min. Example: 2 bytes with 7 pad bits
        // give 9 bits.
        final boolean[] out = new boolean[Math.max(min, b.length * 8 - s.getPadBits())];
        for (int i = 0; i < b.length * 8 - s.getPadBits(); i++) {
            // Bit 0 is the high bit of the first byte, as in DER bit strings.
            out[i] = (b[i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return out;
    }

    /** The names in the JDK's form: type number, then a String, or the DER bytes for otherName, x400Address and ediPartyName. */
    private Collection<List<?>> names(final String oid) {
        final ASN1Primitive v = value(oid);
        if (v == null) {
            return null;
        }
        final List<List<?>> out = new ArrayList<>();
        try {
            // Names keep their encoded order; each one becomes an unmodifiable pair of the Integer
            // tag and a value.
            for (final GeneralName n : GeneralNames.getInstance(v).getNames()) {
                final Object value;
                switch (n.getTagNo()) {
                    case GeneralName.rfc822Name: case GeneralName.dNSName: case GeneralName.uniformResourceIdentifier:
                        // Tags 1, 2 and 6 hold IA5Strings, so the cast to ASN1String holds for
                        // well-formed input; a ClassCastException is turned into AsnParseException
                        // below.
                        value = ((ASN1String) n.getName()).getString();
                        break;
                    case GeneralName.directoryName:
                        // Round-tripping through X500Principal gives its default RFC 2253 string
                        // form.
                        value = new X500Principal(X500Name.getInstance(n.getName()).getEncoded()).getName();
                        break;
                    case GeneralName.iPAddress:
                        // Four octets give a dotted IPv4 string and sixteen an IPv6 string; any
                        // other length makes getByAddress throw an UnknownHostException, which the
                        // IOException catch turns into AsnParseException.
                        value = InetAddress.getByAddress(ASN1OctetString.getInstance(n.getName()).getOctets()).getHostAddress();
                        break;
                    case GeneralName.registeredID:
                        value = ASN1ObjectIdentifier.getInstance(n.getName()).getId();
                        break;
                    default:
                        // Tags 0, 3 and 5 are kept as the whole GeneralName's DER, tag included.
                        value = n.getEncoded(ASN1Encoding.DER);
                }
                out.add(Collections.unmodifiableList(Arrays.asList(n.getTagNo(), value)));
            }
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            throw new AsnParseException("Invalid extension " + oid, e);
        }
        return Collections.unmodifiableCollection(out);
    }

    /** The signature algorithm's name and the DER encoding of its OID. */
    final class SigAlgInfo {
        String getName() {
            return sigAlg.getName();
        }

        byte[] getOidBytes() {
            try {
                // The OID is rebuilt from sigAlg's algorithm string and then DER-encoded, tag and
                // length included.
                return new ASN1ObjectIdentifier(sigAlg.getAlgorithm().toString()).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new AsnParseException(e.getMessage(), e);
            }
        }
    }

    /** A public key this library cannot build, kept as its algorithm and SubjectPublicKeyInfo. */
    private static final class EncodedKey implements PublicKey {
        private final String algorithm;
        private final byte[] der;

        EncodedKey(final String algorithm, final byte[] der) {
            this.algorithm = algorithm;
            this.der = der;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getFormat() {
            // Matches the SubjectPublicKeyInfo encoding held in der.
            return "X.509";
        }

        public byte[] getEncoded() {
            // A copy, so callers cannot alter the stored key.
            return der.clone();
        }
    }
}
