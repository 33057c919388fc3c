/*
 * Holds one certificate response taken from a CMP response node: the request id, the status, a
 * certificate that is either plain or encrypted, an encrypted private key, publication info and
 * response info. The constructor reads the node's four elements in order. The status has to be set
 * before the certified key pair is parsed, because the key pair checks depend on it. The
 * certificate and private key getters decrypt on demand with a key the caller supplies, through
 * CmpConverter.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CertResponseImpl implements CertResponse {

    /**
     * Compared through Asn1Builder.contextTag to tell a plain certificate (context tag 0) from an
     * encrypted one in the certified key pair.
     */
    private static final int NO_FLAG = 0;

    private static final int CERTIFIED_KEY_FLAG = 1;

    private final FipsContext ctx;

    private final BigInteger requestId;

    private StatusInfo statusInfo;
    private X509Certificate certificate;
    /**
     * Kept in encrypted form; it is decrypted only in getPrivateKey.
     */
    private ASN1Node privateKeyData;

    // encrypted certificate structure, populated when the response carried
    // an encrypted certificate.
    private ASN1Node encryptedCertData;

    /**
     * Without publication info, published stays false and pubLocations stays null.
     */
    private boolean published;
    private List<GeneralName> pubLocations;
    /**
     * Stays null when the response node has no element 3.
     */
    private Map<String, String> responseInfo;

    /**
     * True when the first key pair element was not context tag 0; in that case certificate stays
     * null and only encryptedCertData is set.
     */
    private boolean certEncrypted;
    private boolean hasCertKeyPair;

    CertResponseImpl(FipsContext ctx, ASN1Node node) {
        this.ctx = ctx;

        // Element 0 is the request id, 1 the status, 2 the optional certified key pair and 3 the
        // optional response info.
        this.requestId = ((AsnInteger) node.get(0)).getValue();
        // Must run before parseCertifiedKeyPair, which reads statusInfo to decide whether key pair
        // data is allowed.
        setStatusInfo(node.get(1));
        parseCertifiedKeyPair(node.get(2));
        parseResponseInfo(node.get(3));
    }

    boolean isCertEncrypted() {
        return certEncrypted;
    }

    boolean hasCertKeyPairData() {
        return hasCertKeyPair;
    }

    private void parseResponseInfo(ASN1Node responseInfoNode) {
        if (responseInfoNode == null) {
            return;
        }

        // Get the string form of the response info.
        String responseInfoStr = null;
        // An octet string is first decoded as a UTF8 string; any other node is used through its
        // toString. Both paths then go through the same parser.
        if (responseInfoNode instanceof BerOctetString)
            try {
                ASN1Node responseInfo = Asn1Builder.decode(AsnUniversalType.UTF8_STRING,
                        ((BerOctetString) responseInfoNode).getValue());
                responseInfoStr = responseInfo.toString();
            } catch (AsnParseException e) {
                throw new CMPInvalidResponseException(
                        "Invalid response info contained in CMP response.");
            }
        else
            responseInfoStr = responseInfoNode.toString();

        try {
            responseInfo = ResponseInfoParser.parse(responseInfoStr);
        } catch (CertRequestException e) {
            throw new CMPInvalidResponseException(
                    "Invalid response info contained in CMP response.");
        }
    }

    /**
     * A positive status means ACCEPTED or GRANTED_WITH_MOD. With no key pair node, a positive
     * status is an error and any other status returns quietly, so a rejected response carries only
     * its status. A key pair node with a non-positive status is also an error.
     */
    void parseCertifiedKeyPair(ASN1Node certifiedKeyPairNode) {
        if (certifiedKeyPairNode == null) {
            if (statusInfo.getStatus() != StatusInfo.Status.ACCEPTED
                    && statusInfo.getStatus() != StatusInfo.Status.GRANTED_WITH_MOD) {
                return;
            } else {
                throw new CMPInvalidResponseException(
                        "Response contained invalid data: "
                                + "request was accepted but response did not contain certificate/key pair data.");
            }
        }

        // Certificate/key pair data is only valid with a positive status.
        if (statusInfo.getStatus() != StatusInfo.Status.ACCEPTED
                && statusInfo.getStatus() != StatusInfo.Status.GRANTED_WITH_MOD) {
            throw new CMPInvalidResponseException(
                    "Response contained invalid data: "
                            + "request was rejected but response contained certificate/key pair data.");
        }

        this.hasCertKeyPair = true;

        ASN1Node certOrEncCert = certifiedKeyPairNode.get(0);
        // Context tag 0 marks a plain certificate, which is resolved through CertificateCache. Any
        // other tag is stored untouched as encrypted data.
        if (certOrEncCert.getTag().equals(Asn1Builder
                .contextTag(NO_FLAG))) {
            try {
            this.certificate = CertificateCache.getCached(ctx,
                    CipherType.DEFAULT, ByteBuffer.wrap(((ASN1Certificate) certOrEncCert)
                            .getEncoded()));

            }catch (CertificateException e) {
                    throw new CMPInvalidResponseException(
                            "Response contained invalid certificate.", e);
            }
        } else {
            this.certEncrypted = true;
            this.encryptedCertData = certOrEncCert;
        }

        // Retrieve the Private Key if it is present - Note This needs to be
        // decrypted.
        ASN1Node privateKeyNode = certifiedKeyPairNode.get(1);
        // A private key is accepted only next to a plain certificate, so whenever privateKeyData
        // survives parsing, certificate came from the plain branch.
        if (privateKeyNode != null) {
            this.privateKeyData = privateKeyNode;

            if (certEncrypted) {
                throw new CMPInvalidResponseException(
                        "Unexpected PrivateKey in response.");
            }
        }

        // Retrieve the publication info.
        ASN1Node publicationInfoNode = certifiedKeyPairNode.get(2);
        if (publicationInfoNode == null) {
            return;
        }

        // Only 0 (not published) and 1 (published) are valid actions; for example, 2 throws.
        int publishedVal = ((AsnInteger) publicationInfoNode.get(0)).intValue();

        if (publishedVal == 0) {
            this.published = false;
        } else if (publishedVal == 1) {
            this.published = true;
        } else {
            throw new CMPInvalidResponseException(
                    "Invalid response data: publication info action invalid.");
        }

        ASN1Node pubInfosNode = publicationInfoNode.get(1);
        if (pubInfosNode == null) {
            return; // nothing else to do if it was not provided.
        }

        // If there was no publishing then no locations should have been
        // provided.
        if (publishedVal == 0 && pubInfosNode != null) {
            throw new CMPInvalidResponseException(
                    "Invalid CMP response: contained publication info but indicated no publication.");
        }

        // There might be locations if it was published.
        List<GeneralName> pubInfos = new ArrayList<GeneralName>();
        // Entries without element 1 are skipped. For example, three entries where only one has a
        // location give a list of one; entries without locations give an empty list, not null.
        for (int i = 0; i < pubInfosNode.size(); i++) {
            ASN1Node pubInfo = pubInfosNode.get(i);

            ASN1Node loc = pubInfo.get(1);

            if (loc != null) {
                // The location node is re-encoded to bytes so that GeneralName can parse it.
                pubInfos.add(new GeneralName(Asn1Builder
                        .encode(loc)));
            }
        }

        this.pubLocations = Collections.unmodifiableList(pubInfos);
    }

    void setStatusInfo(ASN1Node statusInfoNode) {
        statusInfo = StructureConverter.fromPKIStatusInfo(statusInfoNode);
    }

    boolean hasPrivateKey() {
        return this.privateKeyData != null;
    }

    @Override
    public X509Certificate getCertificate() {
        return this.certificate;
    }

    @Override
    public X509Certificate getCertificate(PrivateKey key)
            throws GeneralSecurityException {

        // With no key, only a plain certificate can be returned; a plain certificate is returned
        // as is, and otherwise a supplied key means decrypting the encrypted certificate.
        if (key == null && this.certificate == null) {
            throw new IllegalArgumentException(
                    "Certificate was encrypted, a decryption key is required.");
        } else if (key == null || this.certificate != null) {
            return this.certificate;
        } else {
            return CmpConverter.decryptCertificate(ctx, key,
                    encryptedCertData);
        }
    }

    @Override
    public PrivateKey getPrivateKey(PrivateKey key)
            throws GeneralSecurityException {

        // Parsing guarantees a plain certificate whenever privateKeyData is set. Its public key
        // algorithm tells the decryptor which kind of private key to build.
        if (this.privateKeyData == null) {
            throw new IllegalArgumentException(
                    "private key was not contained in this response.");
        } else if (key == null) {
            throw new IllegalArgumentException(
                    "key required to decrypt the private key value.");
        } else {

            String algorithm = certificate.getPublicKey().getAlgorithm();

            return CmpConverter.decryptPrivateKey(ctx, key,
                    privateKeyData, algorithm);
        }
    }

    @Override
    public List<GeneralName> getPubLocations() {
        // Null when there was no publication info or no pubInfos element; empty when entries were
        // present but none had a location.
        return this.pubLocations;
    }

    @Override
    public BigInteger getRequestID() {
        return this.requestId;
    }

    @Override
    public Map<String, String> getResponseInfo() {
        return this.responseInfo;
    }

    @Override
    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    @Override
    public boolean isPublished() {
        return published;
    }
}
