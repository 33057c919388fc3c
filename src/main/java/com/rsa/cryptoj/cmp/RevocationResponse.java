/*
 * Parses a CMP revocation response body with a required list of statuses, an optional list of
 * revoked certificate ids and an optional list of CRLs. Each status becomes a StatusInfo, each id
 * becomes a RevocationCertId from an issuer GeneralName and a serial number, and each CRL is
 * parsed by CrlParser. An absent optional part leaves its getter returning null.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage.CertID;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RevocationResponse extends CmpResponseMessageBase implements RevocationResponseMessage {
    private final List<StatusInfo> statusInfos;
    private List<X509CRL> crls;
    private List<CertID> revokedCerts;

    public RevocationResponse(FipsContext ctx, ASN1Node node, byte[] bodyBytes) {
        super(ctx, node, bodyBytes);

        // Body element 0 holds the statuses, element 1 the optional ids and element 2 the optional
        // CRLs.
        ASN1Node body = node.get(1);
        node = body.get(0);

        List<StatusInfo> info = new ArrayList<StatusInfo>();
        for (int i = 0; i < node.size(); i++) {
            info.add(StructureConverter.fromPKIStatusInfo(node.get(i)));
        }

        statusInfos = Collections.unmodifiableList(info);

        ASN1Node _revIds = body.get(1);
        if (_revIds != null) {
            revokedCerts = new ArrayList<CertID>();

            for (int i = 0; i < _revIds.size(); i++) {
                node = _revIds.get(i);

                // Element 0 of each id is re-encoded so that GeneralName can parse it; element 1
                // is the serial number.
                GeneralName generalName = new GeneralName(Asn1Builder
                        .encode(node.get(0)));
                revokedCerts.add(new RevocationCertId(generalName,
                        ((AsnInteger) node.get(1)).getValue()));
            }

        }

        node = body.get(2);
        if (node != null) {
            crls = new ArrayList<X509CRL>();
            for (int i = 0; i < node.size(); i++) {
                // Each CRL is read through its encoding, and a single unparsable CRL aborts the
                // whole response.
                ASN1Certificate cert = (ASN1Certificate) node.get(i);
                try {
                    crls.add(CrlParser.parse(ctx,
                            CipherType.DEFAULT, cert.getEncoded()));
                } catch (CRLException e) {
                    throw new CMPInvalidResponseException(
                            "Invalid CRL received in response.");
                }
            }
        }
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return CMPMessage.Type.REVOCATION_RESPONSE;
    }

    @Override
    public List<X509CRL> getCRLs() {
        return crls;
    }

    @Override
    public List<CertID> getRevokedCerts() {
        return revokedCerts;
    }

    @Override
    public List<StatusInfo> getStatusInfos() {
        return statusInfos;
    }

}
