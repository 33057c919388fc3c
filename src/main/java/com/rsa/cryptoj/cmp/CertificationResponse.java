/*
 * Parses a certification-style CMP response body into a CA certificate list and one or two
 * CertResponseImpl entries, and labels it with the message type the caller passes. The base class
 * handles the whole message first. Element 1 of the node is then taken as the body: its element 0
 * is the CA certificate list and its element 1 is the response sequence. Both lists are stored
 * wrapped as unmodifiable.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.CertResponseMessage;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.ByteBuffer;

public class CertificationResponse extends CmpResponseMessageBase implements
        CertResponseMessage {

    private CMPMessage.Type messageType;
    private List<CertResponse> certResponses;
    private List<X509Certificate> _caCertificates;

    public CertificationResponse(FipsContext ctx, ASN1Node node,
            int messageType, byte[] bodyBytes) {
        super(ctx, node, bodyBytes);
        setMessageType(messageType);
        // From here on, node is the body, not the whole message.
        node = node.get(1);
        parseHeader(node.get(0));
        loadExtraCertificates(node.get(1));
    }

    private void loadExtraCertificates(ASN1Node certResponsesNode) {

        int responseCount = certResponsesNode.size();

        // Only one or two responses are accepted; zero or three entries throw.
        if (responseCount != 1 && responseCount != 2) {
            throw new CMPInvalidResponseException(
                    "Response contained invalid number of CertResponses.");
        }else {

            List<CertResponse> caCerts = new ArrayList<CertResponse>();
            // Each entry is fully parsed here, so an inconsistent status and key pair aborts the
            // whole response.
            caCerts.add(new CertResponseImpl(context, certResponsesNode.get(0)));
            if (responseCount == 2) {
                caCerts.add(new CertResponseImpl(context, certResponsesNode.get(1)));
            }
            this.certResponses = Collections.unmodifiableList(caCerts);
        }
    }

    /**
     * Despite its name, it reads the CA certificate list. A null node leaves _caCertificates null,
     * and one bad certificate aborts the whole parse.
     */
    private void parseHeader(ASN1Node caCertsNode) {

        if (caCertsNode == null) {
            return;
        }

        List<X509Certificate> extraCertList = new ArrayList<X509Certificate>();

        int count = caCertsNode.size();
        for (int i = 0; i < count; i++) {
            try {
                ASN1Certificate cert = (ASN1Certificate) caCertsNode.get(i);

                X509Certificate extraCert = CertificateCache.getCached(context,
                        CipherType.DEFAULT, ByteBuffer.wrap(cert.getEncoded()));

                extraCertList.add(extraCert);
            } catch (CertificateException e) {
                throw new CMPInvalidResponseException(
                        "Invalid certificates encountered.", e);
            }
        }
        this._caCertificates = Collections
                .unmodifiableList(extraCertList);
    }

    /**
     * Maps 1, 3 and 8 to the initialization, certification and key update response types; any
     * other value leaves messageType null.
     */
    private void setMessageType(int messageType) {
        if (messageType == 1) {
            this.messageType = CMPMessage.Type.INITIALIZATION_RESPONSE;
        } else if (messageType == 3) {
            this.messageType = CMPMessage.Type.CERTIFICATION_RESPONSE;
        } else if (messageType == 8) {
            this.messageType = CMPMessage.Type.KEY_UPDATE_RESPONSE;
        }
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return this.messageType;
    }

    @Override
    public List<X509Certificate> getCACertificates() {
        return _caCertificates;
    }

    @Override
    public List<CertResponse> getCertResponseList() {
        return certResponses;
    }

    @Override
    public CertResponse getCertResponse() {
        // The constructor guarantees at least one entry, so index 0 always exists.
        return certResponses.get(0);
    }
}
