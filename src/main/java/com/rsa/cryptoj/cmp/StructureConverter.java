/*
 * Converts JSAFE objects into Asn1Builder nodes and back. toCertTemplate copies a certificate's
 * serial number, issuer, subject, public key and two specific extensions into a positional
 * CertTemplate. toPKIStatusInfo encodes a status, its string and its failure-info set as an enum
 * ordinal, a string and a bit array. fromPKIStatusInfo reverses this, mapping the integer through
 * toStatus and each set bit to the FailureInfo constant at that index.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Utilities for converting between JSAFE structures and ASN1 encodings.
 */
final class StructureConverter {

    private StructureConverter() {
    }

    static ASN1Node toCertTemplate(X509Certificate template) {
        byte[] priv = template.getExtensionValue(AlgorithmId.PRIV_EXTENSION_OID.toString());
        byte[] direct = template.getExtensionValue(AlgorithmId.DIRECT_EXTENSION_OID.toString());
        // Stays null when neither extension is present, so null is passed in the extensions slot.
        List extensionList = null;

        if ((priv != null) || (direct != null)) {
            extensionList = new ArrayList();
            if (priv != null) {
                // The critical flag is TRUE only when the OID is listed as critical; otherwise
                // null is passed rather than FALSE.
                extensionList.add(Asn1Builder.build("Extension", new Object[]{
                    AlgorithmId.PRIV_EXTENSION_OID.toAsn1(),
                    template.getCriticalExtensionOIDs().contains(AlgorithmId.PRIV_EXTENSION_OID.toString()) ? Boolean.valueOf(true) : null,
                    priv
                }));
            }

            if (direct != null) {
                extensionList.add(Asn1Builder.build("Extension", new Object[]{
                    AlgorithmId.DIRECT_EXTENSION_OID.toAsn1(),
                    template.getCriticalExtensionOIDs().contains(AlgorithmId.DIRECT_EXTENSION_OID.toString()) ? Boolean.valueOf(true) : null,
                    direct
                }));
            }
        }

        // Values are positional, and null fills the slots that are not set. The issuer is
        // implicitly tagged 3 and the subject implicitly tagged 5. The public key is decoded from
        // its encoding and explicitly tagged 6.
        ASN1Node node = Asn1Builder.build("CertTemplate", new Object[]{
            null,
            template.getSerialNumber(),
            null,
            NameEncoder.encode(template.getIssuerX500Principal()).implicitTag(Asn1Builder.contextTag(3)),
            null,
            NameEncoder.encode(template.getSubjectX500Principal()).implicitTag(Asn1Builder.contextTag(5)),
            Asn1Builder.decode("SubjectPublicKeyInfo", template.getPublicKey().getEncoded(), 0).explicitTag(Asn1Builder.contextTag(6)),
            null,
            null,
            extensionList});

        return node;
    }

    static ASN1Node toPKIStatusInfo(StatusInfo status) {
        if (status == null) {
            return null;
        }

        EnumSet<StatusInfo.FailureInfo> failureInfo = status.getFailureInfo();
        // One flag per FailureInfo constant, set at the constant's ordinal. For example, a set
        // holding only the constant with ordinal 2 gives false, false, true, then false for the
        // rest. A null set yields null bits.
        boolean[] bits = null;
        if (failureInfo != null) {
            bits = new boolean[StatusInfo.FailureInfo.values().length];
            for (StatusInfo.FailureInfo fInfo : failureInfo) {
                bits[fInfo.ordinal()] = true;
            }
        }

        ASN1Node node = Asn1Builder.build("PKIStatusInfo", new Object[]{
            status.getStatus().ordinal(),
            status.getStatusString() == null ? null : status.getStatusString(),
            bits});

        return node;
    }

    /**
     * Cached because each values() call returns a fresh array.
     */
    private static final StatusInfo.FailureInfo[] FAILURE_INFOS
            = StatusInfo.FailureInfo.values();

    static StatusInfo fromPKIStatusInfo(ASN1Node node) {
        // The first child must be an integer node or the cast fails. Each element of the optional
        // second child becomes one status string through toString.
        int status = ((AsnInteger) node.get(0)).intValue();
        StatusInfo.Status statusE = toStatus(status);
        ASN1Node child = node.get(1);
        List<String> statusStrs = null;
        if (child != null) {
            statusStrs = new ArrayList<String>();
            for (int i = 0; i < child.size(); i++) {
                statusStrs.add(child.get(i).toString());
            }
        }
        BerBitString failInfoBits = (BerBitString) node.get(2);
        EnumSet<StatusInfo.FailureInfo> failInfos = null;
        if (failInfoBits != null) {
            boolean[] bits = failInfoBits.getBits();
            // More bits than constants is rejected. Fewer is accepted, and the missing bits count
            // as unset. For example, bits true, false, true map to the constants at index 0 and 2.
            if (bits.length > FAILURE_INFOS.length) {
                throw new AsnParseException("Invalid number of bits in failure info.");
            }
            failInfos = EnumSet.noneOf(StatusInfo.FailureInfo.class);
            for (int i = 0; i < bits.length; i++) {
                if (bits[i]) {
                    failInfos.add(FAILURE_INFOS[i]);
                }
            }
        }
        // The constructor is chosen by which optional parts were present. Strings and failure info
        // both absent gives a status-only StatusInfo.
        if (statusStrs != null) {
            if (failInfos != null) {
                return new StatusInfo(statusE, statusStrs, failInfos);
            }
            return new StatusInfo(statusE, statusStrs);
        } else if (failInfos != null) {
            return new StatusInfo(statusE, failInfos);
        }
        return new StatusInfo(statusE);

    }

    /**
     * Maps integers 0 to 6 onto the status constants; any other value, such as 7 or -1, throws
     * AsnParseException.
     */
    static StatusInfo.Status toStatus(int status) {
        switch (status) {
            case 0:
                return StatusInfo.Status.ACCEPTED;
            case 1:
                return StatusInfo.Status.GRANTED_WITH_MOD;
            case 2:
                return StatusInfo.Status.REJECTION;
            case 3:
                return StatusInfo.Status.WAITING;
            case 4:
                return StatusInfo.Status.REVOCATION_WARNING;
            case 5:
                return StatusInfo.Status.REVOCATION_NOTIFICATION;
            case 6:
                return StatusInfo.Status.KEY_UPDATE_WARNING;
            default:
                throw new AsnParseException("Invalid status int: " + status);

        }
    }

}
