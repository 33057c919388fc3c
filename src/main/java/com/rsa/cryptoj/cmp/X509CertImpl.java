/*
 * Implements X509Certificate over a DER encoding held unchanged in memory. The constructor parses
 * the whole structure, then walks the raw bytes again to slice out the exact to-be-signed and
 * outer algorithm-identifier encodings. It also checks the signature BIT STRING, builds a
 * TbsCertificate, and requires the outer and inner signature algorithm identifiers to encode
 * identically. Most getters delegate to that TbsCertificate, and the byte-array getters hand out
 * copies. Verification signs over the sliced to-be-signed bytes and remembers the key that passed
 * through the default engine route. Equality and hashing use only the encoding.
 */
package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CertImpl extends X509Certificate
{
    private static final String NOT_DER_MSG = "Certificate is not DER encoded";
    private static final String INVALID_ENCODING_MSG = "Invalid encoding";
    private static final String NO_SUCH_ALG_MSG = "No such signature algorithm";
    private static final String VERIFY_FAILED_MSG = "Certificate verify failed!";
    private static final String INVALID_SIG_ENCODING_MSG = "Invalid signature encoding";
    private final TbsCertificate tbsCert;
    private final byte[] signatureBytes;
    private final byte[] encoded;
    private final byte[] tbsBytes;
    private final FipsContext context;
    private final List<DeviceType> providers;
    /**
     * Set only after a successful verify with no provider name. After that, default-route
     * verification compares keys instead of checking the signature again.
     */
    private PublicKey verifiedKey;

    X509CertImpl(final FipsContext context, final List<DeviceType> providers, final ByteBuffer encoded, byte[] encodedBytes) throws CertificateException {
        this.context = context;
        this.providers = providers;
        // Callers may pass bytes already copied from the buffer, as CertificateCache does.
        // Otherwise the bytes are copied here and the buffer position reset to zero.
        if (encodedBytes == null) {
            encodedBytes = new byte[encoded.remaining()];
            encoded.get(encodedBytes);
            encoded.rewind();
        }
        this.encoded = encodedBytes;
        final ASN1Node certStruct = parseCertStructure(encodedBytes);
        final BerBitString sigBits = (BerBitString)certStruct.get("signature");
        // The signature must use whole octets. A non-zero unused-bit count is refused whether or
        // not strict encoding is on.
        if (sigBits.getUnusedBits() != 0) {
            throw new CertificateException("Non-zero number of unused bits not permitted for signature BIT STRING");
        }
        this.signatureBytes = sigBits.getBytes();
        // The decoded tree gives values, not the original octets. A second pass over the bytes
        // recovers the exact encodings that the signature check and the identifier comparison
        // need.
        final byte[][] chunks = parseSignatureParts(encodedBytes);
        final byte[] tbsPart = chunks[0];
        final byte[] sigAlgPart = chunks[1];
        this.tbsBytes = tbsPart;
        final ASN1Node tbsNode = certStruct.get("tbsCertificate");
        this.tbsCert = new TbsCertificate(context, providers, tbsNode);
        // Runs last because it reads tbsBytes, which is set above.
        this.verifySigAlgId(sigAlgPart);
    }

    private static void checkDer(final BerInputStream in) throws CertificateParsingException {
        // Non-DER input fails only when strict encoding is switched on. Otherwise it is accepted.
        if (!in.isWellFormed() && SystemSettings.isStrictEncoding()) {
            throw new CertificateParsingException("Certificate is not DER encoded");
        }
    }

    private static void checkPresent(final BerInputStream in) throws CertificateParsingException {
        try {
            // A false result from readHeader means no element header is left where one is
            // required.
            if (!in.readHeader()) {
                throw new CertificateParsingException();
            }
        }
        catch (IOException err) {
            throw new CertificateParsingException("Invalid encoding", err);
        }
    }

    // Fails at top level or when another element follows
    private static void checkAbsent(final BerInputStream in) throws CertificateParsingException {
        try {
            if (in.getDepth() == 0 || in.readHeader()) {
                throw new CertificateParsingException();
            }
        }
        catch (IOException err) {
            throw new CertificateParsingException("Invalid encoding", err);
        }
    }

    private static void checkEmpty(final BerInputStream in) throws CertificateParsingException {
        try {
            // Passes only when no further header can be read and the stream is back at top level,
            // meaning nothing trails the enclosing element.
            if (in.readHeader() || in.getDepth() > 0) {
                throw new CertificateParsingException();
            }
        }
        catch (IOException err) {
            throw new CertificateParsingException("Invalid encoding", err);
        }
    }

    private static ASN1Node parseCertStructure(final byte[] encoded) throws CertificateParsingException {
        final BerInputStream in = BerInputStream.fromBytes(encoded);
        checkPresent(in);
        try {
            final ASN1Node certStruct = Asn1Builder.decode("Certificate", in);
            // Bytes left after the certificate fail here, so the input must be exactly one
            // certificate.
            checkEmpty(in);
            return certStruct;
        }
        catch (AsnParseException parseEx) {
            throw new CertificateParsingException("Invalid encoding", parseEx);
        }
        catch (IOException err) {
            throw new CertificateParsingException("Invalid encoding", err);
        }
    }

    private static byte[] readOctetString(final BerInputStream in) throws CertificateParsingException {
        try {
            // Decodes the next element as ANY and returns that node's encoding, which is used for
            // byte comparison.
            return ((ASN1Certificate) Asn1Builder.decode(AsnUniversalType.ANY, in)).getEncoded();
        }
        catch (IOException err) {
            throw new CertificateParsingException("Invalid encoding", err);
        }
    }

    private static byte[][] parseSignatureParts(final byte[] encoded) throws CertificateParsingException {
        final BerInputStream in = BerInputStream.fromBytes(encoded);
        // The walk enters the outer Certificate SEQUENCE, takes the tbsCertificate and
        // signatureAlgorithm elements whole, then reaches the signature BIT STRING header.
        checkPresent(in);
        checkDer(in);
        checkPresent(in);
        final byte[] tbsPart = readOctetString(in);
        checkPresent(in);
        final byte[] sigAlgPart = readOctetString(in);
        checkPresent(in);
        checkDer(in);
        if (SystemSettings.isStrictEncoding()) {
            try {
                final byte[] bits = in.readContent();
                // The first BIT STRING content octet is the unused-bit count, so under strict
                // encoding it must exist and be zero. Content starting 00 passes, while content
                // starting 03 fails.
                if (bits.length < 1 || bits[0] != 0) {
                    throw new CertificateParsingException("Certificate is not DER encoded");
                }
            }
            catch (IOException err) {
                throw new CertificateParsingException("Invalid encoding", err);
            }
        }
        checkEmpty(in);
        return new byte[][] { tbsPart, sigAlgPart };
    }

    private void verifySigAlgId(final byte[] sigAlgPart) throws CertificateException {
        // Walks tbsBytes from the start: the first header is the TBSCertificate SEQUENCE and the
        // second is its first field.
        final BerInputStream in = BerInputStream.fromBytes(this.tbsBytes);
        checkPresent(in);
        checkPresent(in);
        // A context-specific [0] tag means the optional version is present. The walk steps into
        // it, requires nothing after its one element, then moves to the serial number. Either way,
        // the next header is the inner signature algorithm identifier.
        if (in.getTag() == Asn1Builder.combineTag(2, 0)) {
            checkPresent(in);
            checkAbsent(in);
            checkPresent(in);
        }
        checkPresent(in);
        final byte[] otherPart = readOctetString(in);
        // The comparison is byte for byte, so two identifiers naming the same algorithm but
        // encoded differently, such as with and without NULL parameters, still fail.
        if (!Arrays.equals(sigAlgPart, otherPart)) {
            throw new CertificateException("Signature Algorithm identifier encodings do not match");
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        this.tbsCert.checkValidity(new Date());
    }

    public void checkValidity(final Date checkDate) throws CertificateExpiredException, CertificateNotYetValidException {
        this.tbsCert.checkValidity(checkDate);
    }

    public int getVersion() {
        return this.tbsCert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return this.tbsCert.getSerial();
    }

    public Principal getIssuerDN() {
        return this.tbsCert.getIssuer();
    }

    public X500Principal getIssuerX500Principal() {
        // Returns the same object as getIssuerDN, and the subject pair below works the same way.
        return this.tbsCert.getIssuer();
    }

    public Principal getSubjectDN() {
        return this.tbsCert.getSubject();
    }

    public X500Principal getSubjectX500Principal() {
        return this.tbsCert.getSubject();
    }

    public Date getNotBefore() {
        return this.tbsCert.getNotBefore();
    }

    public Date getNotAfter() {
        return this.tbsCert.getNotAfter();
    }

    public byte[] getTBSCertificate() {
        // Returns a copy, so a caller's changes cannot reach the bytes that verification signs
        // over.
        return Cloner.copy(this.tbsBytes);
    }

    public byte[] getSignature() {
        return Cloner.copy(this.signatureBytes);
    }

    public String getSigAlgName() {
        return this.tbsCert.getSigAlg().getName();
    }

    public String getSigAlgOID() {
        return this.tbsCert.getSigAlg().getAlgorithm().toString();
    }

    public byte[] getSigAlgParams() {
        return this.tbsCert.getSigAlg().getParameters();
    }

    public boolean[] getIssuerUniqueID() {
        return this.tbsCert.getIssuerUid();
    }

    public boolean[] getSubjectUniqueID() {
        return this.tbsCert.getSubjectUid();
    }

    public boolean[] getKeyUsage() {
        return this.tbsCert.getKeyUsage();
    }

    public List getExtendedKeyUsage() throws CertificateParsingException {
        try {
            // Parse failures in the extension surface as CertificateParsingException carrying the
            // parser's message. The alternative-name getters below use a fixed message instead.
            return this.tbsCert.getExtKeyUsage();
        }
        catch (AsnParseException parseEx) {
            throw new CertificateParsingException("Error decoding extension:" + parseEx.getMessage());
        }
    }

    public int getBasicConstraints() {
        return this.tbsCert.getBasicConstraints();
    }

    public Collection getSubjectAlternativeNames() throws CertificateParsingException {
        try {
            return this.tbsCert.getSubjectAltNames();
        }
        catch (AsnParseException parseEx) {
            throw new CertificateParsingException("Error decoding extension: invalid encoding.");
        }
    }

    public Collection getIssuerAlternativeNames() throws CertificateParsingException {
        try {
            return this.tbsCert.getIssuerAltNames();
        }
        catch (AsnParseException parseEx) {
            throw new CertificateParsingException("Error decoding extension: invalid encoding.");
        }
    }

    public boolean hasUnsupportedCriticalExtension() {
        // False when the certificate has no extensions at all.
        return this.tbsCert.hasExtensions() && this.tbsCert.getExtensions().hasUnsupportedCritical();
    }

    public Set getCriticalExtensionOIDs() {
        // Returns null, not an empty set, when there are no extensions. The same holds for the
        // non-critical set and for getExtensionValue.
        if (!this.tbsCert.hasExtensions()) {
            return null;
        }
        return this.tbsCert.getExtensions().getCriticalOids();
    }

    public Set getNonCriticalExtensionOIDs() {
        if (!this.tbsCert.hasExtensions()) {
            return null;
        }
        return this.tbsCert.getExtensions().getNonCriticalOids();
    }

    public byte[] getExtensionValue(final String oid) {
        if (!this.tbsCert.hasExtensions()) {
            return null;
        }
        return this.tbsCert.getExtensions().getValue(oid);
    }

    public byte[] getEncoded() {
        return Cloner.copy(this.encoded);
    }

    public void verify(final PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        final String sigAlgName = this.getSigAlgName();
        // A signature algorithm with no known name cannot be looked up, so this fails before any
        // engine is created.
        if (sigAlgName == null) {
            throw new NoSuchAlgorithmException("No such signature algorithm");
        }
        final Signature sig = EngineFactory.getSignature(sigAlgName, this.context, this.providers);
        // A null provider name makes this verification eligible to be remembered in verifiedKey.
        this.verifyWith(sig, key, null);
    }

    /**
     * Uses the named provider, and verifiedKey is neither read nor written; a null provider takes the
     * route of verify(key), as the JDK's PKIX validator passes null for the default.
     */
    public void verify(final PublicKey key, final String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        final String sigAlgName = this.getSigAlgName();
        if (sigAlgName == null) {
            throw new NoSuchAlgorithmException("No such signature algorithm");
        }
        // Signature.getInstance with a provider name throws NoSuchProviderException when no
        // provider by that name is installed.
        final Signature sig = sigProvider == null ? EngineFactory.getSignature(sigAlgName, this.context, this.providers)
                : Signature.getInstance(sigAlgName, sigProvider);
        this.verifyWith(sig, key, sigProvider);
    }

    private void checkDsaSignature(final byte[] encoded) throws CertificateParsingException {
        byte[] reencoded = null;
        try {
            // Decodes, re-encodes and requires identical bytes. A signature whose r and s pair is
            // not in canonical form, such as an integer with an extra leading zero, re-encodes
            // differently and is refused.
            reencoded = Asn1Builder.encode(Asn1Builder.decode("DSASignature", encoded));
        }
        catch (AsnParseException parseEx) {
            throw new CertificateParsingException("Invalid encoding", parseEx);
        }
        if (!Arrays.equals(encoded, reencoded)) {
            throw new CertificateParsingException("Invalid signature encoding");
        }
    }

    /**
     * Synchronized so that reading and setting verifiedKey cannot interleave between threads.
     */
    private synchronized void verifyWith(final Signature sig, final PublicKey key, final String sigProvider) throws CertificateException, SignatureException, InvalidKeyException {
        // After one default-route success, a later default-route call with an equal key returns at
        // once. A call with any other key fails without running the signature.
        if (sigProvider == null && this.verifiedKey != null) {
            if (this.verifiedKey.equals(key)) {
                return;
            }
            throw new SignatureException("Certificate verify failed!");
        }
        else {
            if (SystemSettings.isStrictEncoding()) {
                // Under strict mode, DSA and EC signatures must be in DER form before initVerify
                // is reached.
                if (key.getAlgorithm().equals("DSA") || key.getAlgorithm().equals("EC")) {
                    this.checkDsaSignature(this.signatureBytes);
                }
                else if (key.getAlgorithm().equals("RSA")) {
                    // no encoding check for RSA signatures
                }
            }
            sig.initVerify(key);
            final AlgorithmIdentifierParser sigAlg = this.tbsCert.getSigAlg();
            if (sigAlg == null) {
                throw new SignatureException("Certificate verify failed!");
            }
            // Parameters are applied only for RSASSA-PSS, and only when the certificate carries
            // them. This step comes after initVerify and before update.
            if (sigAlg.getAlgorithm().equals(AlgorithmId.RSASSA_PSS) && this.tbsCert.getSigParams() != null) {
                try {
                    sig.setParameter(this.tbsCert.getSigParams());
                }
                catch (InvalidAlgorithmParameterException e) {
                    throw new SignatureException("Certificate verify failed!");
                }
            }
            // The signature covers the exact tbsCertificate octets sliced from the encoding, not
            // anything rebuilt from the parsed fields.
            sig.update(this.tbsBytes);
            if (!sig.verify(this.signatureBytes)) {
                throw new SignatureException("Certificate verify failed!");
            }
            // Only the default route is remembered, so a call with a named provider always runs
            // the full check.
            if (sigProvider == null) {
                this.verifiedKey = key;
            }
            return;
        }
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("[").append(ByteArrayUtil.LINE_SEPARATOR);
        result.append(this.tbsCert.toString());
        result.append("  Signature: ").append(ByteArrayUtil.LINE_SEPARATOR);
        final HexDump sigHexdump = new HexDump(this.signatureBytes);
        result.append(sigHexdump.toString()).append(ByteArrayUtil.LINE_SEPARATOR);
        result.append("]");
        return result.toString();
    }

    public PublicKey getPublicKey() {
        return this.tbsCert.getPublicKey();
    }

    private byte[] getTbsEncoding() {
        return this.tbsCert.getEncoded();
    }

    public boolean equals(final Object obj) {
        // Two instances are equal exactly when their encodings match. Other objects go to the
        // superclass comparison.
        if (obj instanceof X509CertImpl) {
            final X509CertImpl other = (X509CertImpl)obj;
            return Arrays.equals(this.encoded, other.encoded);
        }
        return super.equals(obj);
    }

    public int hashCode() {
        // Adds each signed byte times its index to the first byte. For bytes 30 and 82 (48 and
        // -126 as signed values), the hash is 48 + (-126 × 1) = -78.
        int hash = this.encoded[0];
        for (int i = 1; i < this.encoded.length; ++i) {
            hash += this.encoded[i] * i;
        }
        return hash;
    }

    public String getSigAlgOidName() {
        return AlgorithmLookup.getName(this.tbsCert.getSigAlg().getAlgorithm(), null);
    }

    /**
     * Static helpers that reach the private TbsCertificate. getTbsEncoding takes its bytes from
     * that object, not from the sliced tbsBytes that getTBSCertificate copies.
     */
    public static final class CertAccessor
    {
        public static byte[] getTbsEncoding(final X509CertImpl cert) {
            return cert.getTbsEncoding();
        }

        public static String getSigAlgNameOf(final X509CertImpl cert) {
            return cert.tbsCert.getSigAlgInfo().getName();
        }

        public static byte[] getSigAlgOidBytes(final X509CertImpl cert) {
            return cert.tbsCert.getSigAlgInfo().getOidBytes();
        }
    }
}
