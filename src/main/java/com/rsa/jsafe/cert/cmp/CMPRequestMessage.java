package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

/**
 * A request to a CMP server: the header fields its sender chooses. A message that continues a transaction
 * carries the transaction id and, as recipient nonce, the sender nonce of the server's last message.
 */
public abstract class CMPRequestMessage {

    private final GeneralName sender;
    private final GeneralName recipient;
    private final byte[] transactionID;
    private final byte[] recipientNonce;

    /**
     * Arrays are kept, not copied; callers must leave them unchanged after construction.
     */
    protected CMPRequestMessage(GeneralName sender, GeneralName recipient, byte[] transactionID,
            byte[] recipientNonce) {
        this.sender = sender;
        this.recipient = recipient;
        this.transactionID = transactionID;
        this.recipientNonce = recipientNonce;
    }

    public GeneralName getSender() {
        return sender;
    }

    public GeneralName getRecipient() {
        return recipient;
    }

    /** The transaction id, or null to start a new transaction. */
    public byte[] getTransactionID() {
        return transactionID;
    }

    /**
     * Null on a first message; when continuing, it echoes the server's last sender nonce.
     */
    public byte[] getRecipientNonce() {
        return recipientNonce;
    }
}
