/*
 * Builds a certificate-confirmation request from a caller-supplied confirmation message.
 * prepareRequest first records which response type is being confirmed and then delegates to the
 * base class. populateRequest turns up to two CertStatus entries into CMPCertStatus nodes, each
 * holding a digest of the certificate, the request ID and encoded status info. buildBody wraps
 * that list under context tag 24, so populateRequest must have filled statuses before the body is
 * built.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessageImpl;
import com.rsa.jsafe.cert.cmp.CertStatus;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertConfirmMessage extends BaseRequestMessage {

    /**
     * Null until populateRequest runs; afterwards holds zero, one or two encoded statuses.
     */
    private List<ASN1Node> statuses;
    private CMPMessage.Type confirmType;

    @Override
    public void prepareRequest(CMPRequestMessage message, MessageProtection protection, SecureRandom r) {
        // Any other message type defaults to confirming a certification response. The type is set
        // before delegating, so isNotInitializationResponse already has a value when it is
        // consulted.
        if (message instanceof CertConfirmationMessageImpl) {
            this.confirmType = ((CertConfirmationMessageImpl) message).getMessageTypeToConfirm();
        } else {
            this.confirmType = CMPMessage.Type.CERTIFICATION_RESPONSE;
        }
        super.prepareRequest(message, protection, r);
    }

    @Override
    ASN1Node buildBody() {
        return Asn1Builder.build("CertConfirmContent", statuses)
                .explicitTag(Asn1Builder.contextTag(24));
    }

    @Override
    boolean requiresProtection() {
        return true;
    }

    @Override
    boolean isNotInitializationResponse() {
        // False only when an initialization response is being confirmed; a null type also yields
        // true.
        return this.confirmType != CMPMessage.Type.INITIALIZATION_RESPONSE;
    }

    @Override
    void populateRequest(CMPRequestMessage message) {
        CertConfirmationMessage cfMessage = (CertConfirmationMessage) message;

        statuses = new ArrayList<ASN1Node>();

        List<CertStatus> cfirmations = cfMessage.getCertStatuses();
        int confirmCount = cfirmations.size();
        // Three or more statuses are rejected. Zero statuses leave an empty list, so the body is
        // an empty CertConfirmContent.
        if (confirmCount > 2) {
            throw new CMPInvalidRequestException("Invalid number of CertStatus objects for CertConfirmation message.");
        }
        if (confirmCount == 0) {
            return;
        }

        statuses.add(toCertStatus(cfirmations.get(0)));
        if (confirmCount == 2) {
            statuses.add(toCertStatus(cfirmations.get(1)));
        }
    }

    private ASN1Node toCertStatus(CertStatus status) {
        byte[] ch;
        try {
            ch = certificateHash(status.getCert());
        } catch (GeneralSecurityException ex) {
            // The unchecked CMPException carries a fixed message, and the digest failure is not
            // passed along.
            throw new CMPException("Error creating certificate hash.");
        }
        BigInteger reqId = status.getRequestID();
        ASN1Node statInfo = StructureConverter.toPKIStatusInfo(status.getStatusInfo());
        return Asn1Builder.build("CMPCertStatus", new Object[]{ch, reqId, statInfo});
    }

    /**
     * The certificate is hashed with the digest algorithm taken from its own signature algorithm.
     * A certificate that is not already an X509CertImpl is parsed again to find that
     * algorithm.
     */
    private byte[] certificateHash(X509Certificate template) throws GeneralSecurityException {
        X509CertImpl parsed;
        if (!(template instanceof X509CertImpl)) {
            // No choice but to reparse it.
            parsed = CertificateCache.getCached(cryptoContext, CipherType.DEFAULT, ByteBuffer.wrap(template.getEncoded()));
        } else {
            parsed = (X509CertImpl) template;
        }
        MessageDigestImpl digest = EngineFactory.createDigest(parsed.getSigAlgName(), cryptoContext, CipherType.DEFAULT);
        // The bytes digested are the caller's certificate encoding. The parsed copy only supplies
        // the digest algorithm name through getSigAlgName.
        byte[] encoded = template.getEncoded();
        digest.engineUpdate(encoded, 0, encoded.length);
        return digest.engineDigest();
    }

    @Override
    int getResponseType() {
        // Body type 19 pairs with the context tag 24 used in buildBody.
        return 19;
    }

    @Override
    void applyResponse(CMPResponseMessage response) {
        //Nothing to do here.
    }

}
