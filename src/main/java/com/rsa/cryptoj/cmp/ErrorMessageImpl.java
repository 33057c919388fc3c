/*
 * Parses a CMP error message body into a required status, an optional integer error code and an
 * optional list of detail strings. A missing code leaves -1 and missing details leave the list
 * null, and toString uses both markers to skip the absent parts.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ErrorMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ErrorMessageImpl extends CmpResponseMessageBase implements
        ErrorMessage {

    private StatusInfo statusInfo;
    /**
     * -1 means the body had no error code; getErrorCode then returns -1.
     */
    private int errorCode = -1;
    private List<String> errorDetails;

    public ErrorMessageImpl(FipsContext ctx, ASN1Node node, byte[] bodyBytes) {
        super(ctx, node, bodyBytes);

        // Moves from the whole message to its body; element 0 is the status.
        node = node.get(1);
        statusInfo = StructureConverter.fromPKIStatusInfo(node.get(0));

        ASN1Node errorNode = node.get(1);
        if (errorNode != null) {
            errorCode = ((AsnInteger) errorNode).intValue();
        }

        errorNode = node.get(2);
        if (errorNode != null) {
            List<String> infos = new ArrayList<String>();
            for (int i = 0; i < errorNode.size(); i++) {
                // Each detail element is kept through its toString form.
                infos.add(errorNode.get(i).toString());
            }
            errorDetails = Collections.unmodifiableList(infos);
        }
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public List<String> getErrorDetails() {
        return errorDetails;
    }

    @Override
    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return CMPMessage.Type.ERROR_MESSAGE;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        // For example, code 5 and details "a" and "b" give the status line, then "errorCode=5" on
        // its own line, then "a,b," with a trailing comma.
        result.append("ErrorMessage:status ").append(statusInfo).append(
                ByteArrayUtil.LINE_SEPARATOR);
        if (errorCode != -1) {
            result.append("errorCode=").append(errorCode).append(
                    ByteArrayUtil.LINE_SEPARATOR);
        }
        if (errorDetails != null) {
            for (String error : errorDetails) {
                result.append(error).append(",");
            }
        }
        return result.toString();
    }
}
