/*
 * Builds a certConf request from the response it answers: the header continues that response's
 * transaction, and the confirmed response's message type is kept alongside the caller's list of
 * statuses.
 */
package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.util.List;

/**
 * The certConf that confirms the certificates of a response, in that response's transaction.
 */
public final class CertConfirmationMessageImpl extends CMPRequestMessage implements CertConfirmationMessage {

    private final CMPMessage.Type typeToConfirm;
    private final List<CertStatus> statuses;

    public CertConfirmationMessageImpl(GeneralName sender, GeneralName recipient, CMPResponseMessage confirmed,
            List<CertStatus> statuses) {
        // The server's sender nonce becomes this message's recipient nonce, which links it to the
        // server's last message; a null response throws NullPointerException here.
        super(sender, recipient, confirmed.getTransactionID(), confirmed.getSenderNonce());
        this.typeToConfirm = confirmed.getMessageType();
        this.statuses = statuses;
    }

    public CMPMessage.Type getMessageTypeToConfirm() {
        return typeToConfirm;
    }

    @Override
    public List<CertStatus> getCertStatuses() {
        return statuses;
    }
}
