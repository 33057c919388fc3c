/*
 * Gives read access to the PKIHeader fields of a received response and to the certificates sent
 * with it; subinterfaces add each response type's body. A certificate confirmation reuses the
 * transaction id and sender nonce read here.
 */
package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

/**
 * A response from a CMP server: its header fields and extra certificates.
 */
public interface CMPResponseMessage extends CMPMessage {

    int getVersion();

    GeneralName getSender();

    GeneralName getRecipient();

    Date getMessageTime();

    byte[] getSenderKeyID();

    byte[] getRecipientKeyID();

    byte[] getTransactionID();

    byte[] getSenderNonce();

    byte[] getRecipientNonce();

    List<String> getFreeText();

    List<byte[]> getGeneralInfo();

    List<Certificate> getExtraCertificates();
}
