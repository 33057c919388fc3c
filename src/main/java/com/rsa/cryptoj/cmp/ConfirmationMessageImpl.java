/*
 * Represents a CMP confirmation response; the base class handles the shared message parts, and
 * this class only reports the CONFIRMATION type.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ConfirmationMessage;

public class ConfirmationMessageImpl extends CmpResponseMessageBase implements
        ConfirmationMessage {

    public ConfirmationMessageImpl(FipsContext ctx, ASN1Node node,
            byte[] bodyBytes) {
        super(ctx, node, bodyBytes);
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return CMPMessage.Type.CONFIRMATION;
    }

}
