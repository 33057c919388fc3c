/*
 * Returns a new handler for a CMP request type, with the given context already set on it. Five
 * request types are handled, each getting its own new instance per call.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPMessage;

public class MessageFactory {

    public static MessageExchange createHandler(FipsContext ctx, CMPMessage.Type msgType) {
        switch (msgType) {
        case INITIALIZATION_REQUEST:
            InitializationRequest undefinedReq = new InitializationRequest();
            undefinedReq.setContext(ctx);
            return undefinedReq;
        case CERTIFICATION_REQUEST:
            CertificationRequest certReq = new CertificationRequest();
            certReq.setContext(ctx);
            return certReq;
        case KEY_UPDATE_REQUEST:
            KeyUpdateRequest kuReq = new KeyUpdateRequest();
            kuReq.setContext(ctx);
            return kuReq;
        case REVOCATION_REQUEST:
            RevocationRequest revReq = new RevocationRequest();
            revReq.setContext(ctx);
            return revReq;
        case CERTIFICATE_CONFIRM:
            CertConfirmMessage confirmMsg = new CertConfirmMessage();
            confirmMsg.setContext(ctx);
            return confirmMsg;
        }
        // Reached for every type outside the five cases; an Error is thrown rather than a checked
        // exception.
        throw new Error("Invalid message type.");
    }
}
