/*
 * Splits a SubjectPublicKeyInfo into its algorithm identifier and raw key bits, then rebuilds a
 * PublicKey through the engine factory for the given FIPS context and providers. All the work runs
 * in the constructor, in this order: read the algorithm and key bits, fix keyInfo, then let
 * parseKey re-encode keyInfo and ask a key factory for the key. When no key could be built,
 * getPublicKey throws instead of returning null.
 */
package com.rsa.cryptoj.cmp;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class KeyParamsExtractor
{
    private final AlgorithmIdentifierParser algorithm;
    private final byte[] subjectKey;
    private ASN1Node keyInfo;
    private PublicKey publicKey;
    private final FipsContext context;
    private final List<DeviceType> providers;

    public KeyParamsExtractor(final PublicKey pk, final FipsContext mainSecurityDomainCtx, final List<DeviceType> providers) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key's own encoding is decoded as SubjectPublicKeyInfo and then handled like a node
        // that was already decoded.
        this(Asn1Builder.decode("SubjectPublicKeyInfo", pk.getEncoded(), 0), mainSecurityDomainCtx, providers);
    }

    public KeyParamsExtractor(final ASN1Node pk, final FipsContext context, final List<DeviceType> providers) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.context = context;
        this.providers = providers;
        this.algorithm = new AlgorithmIdentifierParser(pk.get("algorithm"));
        this.subjectKey = ((BerBitString)pk.get("subjectPublicKey")).getBytes();
        // A BIT STRING with no key octets is rejected before any key factory is tried.
        if (this.subjectKey.length == 0) {
            throw new AsnParseException("Invalid subject public key value.");
        }
        this.setKeyInfo(pk);
        this.parseKey();
    }

    private void setKeyInfo(final ASN1Node pk) {
        // A node whose tag id is 16 is used as given. Any other node is decoded again from its
        // encoding as SubjectPublicKeyInfo.
        if (pk.getTag().getId() == 16) {
            this.keyInfo = pk;
        }
        else {
            this.keyInfo = Asn1Builder.decode("SubjectPublicKeyInfo", ((AsnSequence)pk).getEncoded());
        }
    }

    private void parseKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        String algName = this.algorithm.getName();
        if (algName == null) {
            throw new NoSuchAlgorithmException("Unrecognized public key.");
        }
        // EC without domain parameters returns early with no key built, so getPublicKey later
        // throws SecurityException. The other getters still work.
        if (algName.equals("EC") && this.algorithm.getParameters() == null) {
            return;
        }
        // Any name containing RSA is sent to the plain RSA key factory.
        if (algName.contains("RSA")) {
            algName = "RSA";
        }
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.getEncodedKeyInfo());
        try {
            final PublicKey pubKey = EngineFactory.getKeyFactory(algName, this.context, this.providers, null).engineGeneratePublic(keySpec);
            this.publicKey = pubKey;
        }
        catch (Exception invalidKeyEx) {
            // Every failure in factory lookup or key generation becomes InvalidKeySpecException
            // naming the algorithm, and the original cause is not attached.
            throw new InvalidKeySpecException("Invalid " + this.algorithm + " public key encoding.");
        }
    }

    public PublicKey getPublicKey() {
        if (this.publicKey == null) {
            throw new SecurityException("Could not construct a public key.");
        }
        return this.publicKey;
    }

    public String getAlgorithm() {
        return this.algorithm.getName();
    }

    public byte[] getSubjectKey() {
        return this.subjectKey;
    }

    private byte[] getEncodedKeyInfo() {
        return Asn1Builder.encode(this.keyInfo);
    }

    public byte[] getParameters() {
        return this.algorithm.getParameters();
    }

    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append(this.algorithm.toString()).append(ByteArrayUtil.LINE_SEPARATOR);
        result.append("    Key value: ").append(ByteArrayUtil.toHex(this.getSubjectKey()));
        return result.toString();
    }
}
