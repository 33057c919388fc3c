/*
 * Carries one CMP exchange through two calls that must come in order. prepareRequest encodes the
 * request PKIMessage, protects it when asked, and keeps its bytes, transaction ID, sender nonce
 * and protector in fields. createResponse then sends those bytes and parses the answer into an
 * error or the expected response type. It checks the answer's protection with the same protector
 * and matches it to the kept transaction ID and nonce. Subclasses tune the exchange through the
 * overridable hooks for required names, body tag, response type and applyResponse, and setContext
 * supplies the context handed to every parsed response.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.CertRequestMessage;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * One CMP exchange (RFC 4210): builds and protects the request PKIMessage, sends it and returns the checked
 * response. By default the body is the single certificate request of a CertRequestMessage.
 */
abstract class BaseRequestMessage implements MessageExchange {

    /** The MAC of password-based protection. */
    private static final String PBM_ALGORITHM = "PBMHmacSHA1";

    /** The directoryName with an empty DN, which stands for no name. */
    private static final byte[] NULL_NAME = {(byte) 0xa4, 0x02, 0x30, 0x00};

    /**
     * Written as the pvno of every request header.
     */
    private static final int PKI_VERSION = 2;

    /**
     * createResponse accepts this response body tag as an error message whatever response type was
     * expected; it is checked before the expected type.
     */
    private static final int ERROR_BODY = 23;

    /** id-regCtrl-oldCertID (RFC 4211). */
    private static final String OLD_CERT_ID = "1.3.6.1.5.5.7.5.1.5";

    /**
     * Handed to every response object createResponse builds, so setContext must run before
     * createResponse.
     */
    FipsContext cryptoContext;

    /**
     * Source of the 16-byte nonces; prepareRequest replaces it on each call before any nonce is
     * drawn.
     */
    SecureRandom random;

    /**
     * Null for an unprotected request; the same object protects the request and checks the
     * response's protection.
     */
    private MessageProtector protector;
    private ASN1Node certRequest;
    /**
     * transactionID and senderNonce are kept from prepareRequest so createResponse can require the
     * response to echo them; request holds the finished DER and stays null until prepareRequest
     * succeeds.
     */
    private byte[] transactionID;
    private byte[] senderNonce;
    private byte[] request;

    void setContext(FipsContext context) {
        this.cryptoContext = context;
    }

    /** The body tag of a certificate request; only those, which build the default body, define it. */
    int getBodyTag() {
        // Subclasses that keep the default buildBody must override this.
        throw new UnsupportedOperationException();
    }

    /** The body type of the expected response. */
    abstract int getResponseType();

    /**
     * With true, name() rejects a message without a sender.
     */
    boolean isSenderRequired() {
        return true;
    }

    /** A recipient is needed unless the exchange belongs to an initialization. */
    boolean isRecipientRequired() {
        return isNotInitializationResponse();
    }

    /**
     * When true, populateRequest rejects a message that carries no private key; when false the
     * proof of possession is simply left out for such a message.
     */
    boolean isPopRequired() {
        return false;
    }

    boolean requiresProtection() {
        return false;
    }

    boolean isNotInitializationResponse() {
        return true;
    }

    /**
     * Wraps the one CertReqMsg built by populateRequest under the subclass's explicit context tag,
     * so populateRequest must have run first.
     */
    ASN1Node buildBody() {
        return Asn1Builder.build("CertReqMessages", Collections.singletonList(certRequest))
                .explicitTag(Asn1Builder.contextTag(getBodyTag()));
    }

    /**
     * Builds the CertReqMsg (certReqId 0) of a CertRequestMessage, with the oldCertID control when it names
     * a certificate to update and a signature proof of possession over the CertRequest when the private
     * key is given.
     */
    void populateRequest(CMPRequestMessage message) {
        // Any other request type fails here with a ClassCastException, so subclasses sending other
        // messages override this method.
        CertRequestMessage msg = (CertRequestMessage) message;
        if (msg.getPrivateKey() == null && isPopRequired()) {
            throw new CMPInvalidRequestException("A private key is required for the proof of possession.");
        }
        // The five leading optional CertTemplate fields (version through validity) are left empty;
        // only subject and public key are set.
        ASN1Node template = Asn1Builder.build("CertTemplate", new Object[] {null, null, null, null, null,
                NameEncoder.encode(msg.getSubject()),
                Asn1Builder.decode("SubjectPublicKeyInfo", msg.getPublicKey().getEncoded(), 0)});
        X509Certificate old = msg.getOldCertificate();
        ASN1Node controls = old == null ? null
                : Asn1Builder.build("*AttributeTypeAndValue", Collections.singletonList(oldCertId(old)));
        ASN1Node certReq = Asn1Builder.build("CertRequest", new Object[] {0, template, controls});
        ASN1Node pop = null;
        // The signature covers the DER of the CertRequest alone, and the result, with 0 unused
        // bits, is tagged [1] implicitly as the signature choice of the proof of possession.
        if (msg.getPrivateKey() != null) {
            SignatureProtector signer = new SignatureProtector(this, msg.getSignatureAlgorithm(),
                    msg.getPrivateKey(), null);
            pop = Asn1Builder.toNode(new Object[] {signer.getProtectionAlgorithm(),
                    new BerBitString(signer.computeMac(Asn1Builder.encode(certReq)), 0)}, false)
                    .implicitTag(Asn1Builder.contextTag(1));
        }
        certRequest = Asn1Builder.build("CertReqMsg", new Object[] {certReq, pop});
    }

    /** The oldCertID control: the issuer (a directoryName) and serial number of the certificate. */
    private static Object[] oldCertId(X509Certificate old) {
        // The issuer DN is tagged [4] to make the directoryName choice of GeneralName.
        ASN1Node issuer = Asn1Builder.choice("GeneralName",
                NameEncoder.encode(old.getIssuerX500Principal()).implicitTag(Asn1Builder.contextTag(4)));
        return new Object[] {new ObjectIdentifier(OLD_CERT_ID),
            Asn1Builder.build("CertId", new Object[] {issuer, old.getSerialNumber()})};
    }

    /**
     * Hook run only after the response passed the protection and nonce checks; the default does
     * nothing.
     */
    void applyResponse(CMPResponseMessage response) {
    }

    @Override
    public void prepareRequest(CMPRequestMessage message, MessageProtection protection, SecureRandom r) {
        // Checked before anything is built, so a refused call leaves the fields of an earlier
        // request as they were.
        if (protection == null && requiresProtection()) {
            throw new CMPInvalidRequestException("This message must be protected.");
        }
        // Stored first because nonce() below draws from it.
        this.random = r;
        // A missing required name aborts the call before the body or protector is built.
        ASN1Node sender = name(message.getSender(), isSenderRequired(), "sender");
        ASN1Node recipient = name(message.getRecipient(), isRecipientRequired(), "recipient");
        populateRequest(message);
        if (protection == null) {
            protector = null;
        } else if (protection.isPasswordBased()) {
            protector = new PasswordMacProtector(this, PBM_ALGORITHM, protection.getSalt(), protection.getPassword());
        } else {
            protector = new SignatureProtector(this, protection.getAlgorithm(), protection.getPrivateKey(),
                    protection.getPublicKey());
        }
        // A caller-given transaction ID is cloned so later changes to the message's array do not
        // alter the value createResponse compares against; without one, a fresh 16-byte random ID
        // is made. The sender nonce is new on every call.
        transactionID = message.getTransactionID() != null ? message.getTransactionID().clone() : nonce();
        senderNonce = nonce();
        // The protection algorithm goes into the header before the MAC is computed, because the
        // MAC covers the header too.
        ASN1Node header = Asn1Builder.build("PKIHeader", new Object[] {PKI_VERSION, sender, recipient, new Date(),
                protector == null ? null : protector.getProtectionAlgorithm(), null, null, transactionID,
                senderNonce, message.getRecipientNonce()});
        ASN1Node body = buildBody();
        // Unprotected requests get no protection bits; otherwise the MAC is over the encoding of
        // SEQUENCE { header, body }, the same span createResponse cuts out of the answer.
        byte[] bits = protector == null ? null
                : protector.computeMac(Asn1Builder.encode(Asn1Builder.toNode(new Object[] {header, body}, false)));
        request = Asn1Builder.encode(Asn1Builder.build("PKIMessage", new Object[] {header, body, bits}));
    }

    /**
     * A null name is allowed only when not required and is then encoded as NULL_NAME; for example,
     * when a subclass's isNotInitializationResponse returns false, a message without a recipient
     * gets the empty directoryName.
     */
    private static ASN1Node name(GeneralName name, boolean required, String field) {
        if (name == null && required) {
            throw new CMPInvalidRequestException("The " + field + " is required for this message.");
        }
        return Asn1Builder.decode("GeneralName", name == null ? NULL_NAME : name.getEncoded());
    }

    /**
     * Requires random to be set, which prepareRequest does before calling it.
     */
    private byte[] nonce() {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        return nonce;
    }

    /**
     * Sends the request and parses the answer: the expected response or an error message, whose protection
     * must check out and which must answer this transaction and nonce.
     */
    @Override
    public CMPResponseMessage createResponse(CMPServerConfig serverConfig) {
        // prepareRequest must have succeeded at least once on this object.
        if (request == null) {
            throw new CMPInvalidRequestException("No request has been prepared.");
        }
        byte[] encoded = ServerConnectionFactory.createConnection(serverConfig).transform(request);
        CmpResponseMessageBase response;
        try {
            ASN1Node node = Asn1Builder.decode("PKIMessage", encoded);
            // The protection covers the DER of SEQUENCE { header, body } as received.
            ByteBuffer buffer = ByteBuffer.wrap(encoded);
            Asn1Builder.skipHeader(buffer);
            int start = buffer.position();
            // The two elements after the outer header are the PKIHeader and body; the position
            // then ends after the body, so the protection and anything after it are excluded.
            Asn1Builder.nextElement(buffer);
            Asn1Builder.nextElement(buffer);
            byte[] protectedPart = Asn1Builder.tlv(16, Arrays.copyOfRange(encoded, start, buffer.position()));
            // The body's context tag number selects the parser: the error tag first, then a
            // mismatch with getResponseType is rejected, then 12 and 19 go to their own classes
            // and every other expected type to CertificationResponse. For example, a subclass
            // expecting 12 that receives 23 still gets an ErrorMessageImpl, while one receiving 3
            // fails.
            int type = node.get(1).getTag().getNumber();
            if (type == ERROR_BODY) {
                response = new ErrorMessageImpl(cryptoContext, node, protectedPart);
            } else if (type != getResponseType()) {
                throw new CMPInvalidResponseException("Unexpected response body type " + type + ".");
            } else if (type == 12) {
                response = new RevocationResponse(cryptoContext, node, protectedPart);
            } else if (type == 19) {
                response = new ConfirmationMessageImpl(cryptoContext, node, protectedPart);
            } else {
                response = new CertificationResponse(cryptoContext, node, type, protectedPart);
            }
        } catch (AsnParseException e) {
            throw new CMPInvalidResponseException("Invalid response: " + e.getMessage(), e);
        }
        // Protection is checked before the transaction match, with the protector used for the
        // request.
        response.verifyProtection(protector);
        // The response must carry the same transaction ID and echo this request's sender nonce as
        // its recipient nonce; an error message is held to the same rule.
        if (!Arrays.equals(transactionID, response.transactionID) || !Arrays.equals(senderNonce, response.recipientNonce)) {
            throw new CMPInvalidResponseException("The response does not answer this request.");
        }
        applyResponse(response);
        return response;
    }
}
