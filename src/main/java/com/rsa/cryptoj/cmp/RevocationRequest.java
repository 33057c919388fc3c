/*
 * Builds the body of a CMP revocation request from a RevocationRequestMessage. populateRequest
 * turns each RevocationDetails into a RevDetails node made of a certificate template and CRL entry
 * details. buildBody wraps the collected list as RevReqContent under explicit context tag 11, so
 * populateRequest must run first. The expected response type is 12, and nothing from the response
 * is applied back.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.RevocationDetails;
import com.rsa.jsafe.cert.cmp.RevocationRequestMessage;

import java.util.ArrayList;
import java.util.List;

public class RevocationRequest extends BaseRequestMessage {

    private List<ASN1Node> revocationDetails;

    @Override
    ASN1Node buildBody() {
        return Asn1Builder.build("RevReqContent", revocationDetails)
                .explicitTag(Asn1Builder.contextTag(11));
    }

    @Override
    boolean isSenderRequired() {
        return true;
    }

    @Override
    boolean isRecipientRequired() {
        return true;
    }

    @Override
    void populateRequest(CMPRequestMessage message) {
        // The message must be a RevocationRequestMessage; any other type fails this cast with
        // ClassCastException.
        RevocationRequestMessage msg = (RevocationRequestMessage) message;

        // Replaced on every call, so details from an earlier message never leak into the next
        // body.
        revocationDetails = new ArrayList<ASN1Node>();
        for (RevocationDetails _detail : msg.getRevocationDetails()) {

            ASN1Node certTemplate = StructureConverter
                    .toCertTemplate(_detail.getCertificate());
            ASN1Node crlDetails = CmpConverter
                    .toCrlEntryDetails(_detail.getCRLEntryDetails());

            revocationDetails.add(Asn1Builder.build("RevDetails",
                    new Object[] {
                            certTemplate,
                            crlDetails
                    }));
        }
    }

    @Override
    int getResponseType() {
        return 12;
    }

    @Override
    void applyResponse(CMPResponseMessage rsp) {
        // Nothing to apply from the response.
    }
}
