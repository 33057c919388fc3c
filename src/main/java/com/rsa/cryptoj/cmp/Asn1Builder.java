/*
 * Builds, DER-encodes and decodes ASN.1 values described by a table of short textual templates,
 * using Bouncy Castle primitives for the actual encoding. The static initializer parses every
 * definition into a Template and stores it in TYPES beside the universal types, and type()
 * resolves names from that map on demand, so definitions can refer to templates listed later.
 * Building walks a template together with Java values (nodes, arrays, lists or simple values) and
 * yields an ASN1Node tree, with tagged() stacking context tags. Decoding first cuts one complete
 * element from a byte array, buffer or stream, parses it, then matches it field by field against
 * the template. The low-level helpers at the end measure BER headers and lengths so elements can
 * be located without parsing them.
 */
package com.rsa.cryptoj.cmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1BMPString;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Builds, DER-encodes and decodes ASN.1 values by template name or by type, over Bouncy Castle's primitives.
 */
public final class Asn1Builder {

    /**
     * The templates, as name and definition. A definition is a list of fields "name [tag] type[?]" (a
     * SEQUENCE), or "|" and a list of alternatives (a CHOICE), "*type" (SEQUENCE OF), "+type" (SET OF) or
     * "=type" (the same type). A tag is "e" (explicit) or "i" (implicit) and a context tag number; "?" marks
     * an optional field and "=value" a DEFAULT one, which DER leaves out when it has that value. Types are other templates or INT, BOOL, ENUM, BIT, OCT, NULL, OID,
     * UTF8, IA5, GTIME, TIME (UTCTime or GeneralizedTime), SEQ, SET and ANY.
     */
    private static final String[] DEFINITIONS = {
        // X.509 (RFC 5280, 3279, 5480)
        "AlgorithmIdentifier", "algorithm OID, parameters ANY?",
        "Certificate", "tbsCertificate TBSCertificate, signatureAlgorithm AlgorithmIdentifier, signature BIT",
        "TBSCertificate", "version e0 INT=0, serialNumber INT, signature AlgorithmIdentifier, issuer Name, "
                + "validity Validity, subject Name, subjectPublicKeyInfo SubjectPublicKeyInfo, "
                + "issuerUniqueID i1 BIT?, subjectUniqueID i2 BIT?, extensions e3 Extensions?",
        "Validity", "notBefore TIME, notAfter TIME",
        "SubjectPublicKeyInfo", "algorithm AlgorithmIdentifier, subjectPublicKey BIT",
        "Name", "|rdnSequence RDNSequence",
        "RDNSequence", "*RelativeDistinguishedName",
        "RelativeDistinguishedName", "+AttributeTypeAndValue",
        "AttributeTypeAndValue", "type OID, value ANY",
        "Extensions", "*Extension",
        "Extension", "extnID OID, critical BOOL=false, extnValue OCT",
        "GeneralName", "|otherName i0 SEQ, rfc822Name i1 IA5, dNSName i2 IA5, x400Address i3 SEQ, "
                + "directoryName e4 Name, ediPartyName i5 SEQ, uniformResourceIdentifier i6 IA5, "
                + "iPAddress i7 OCT, registeredID i8 OID",
        "DSASignature", "r INT, s INT",
        "PkiPath", "*Certificate",
        // CMS and PKCS #7 (RFC 5652, 5753, 5990, 8017)
        "ContentInfo", "contentType OID, content e0 ANY?",
        "Data", "=OCT",
        "Pkcs7CertsCRLs", "contentType OID, content e0 SignedData",
        "SignedData", "version INT, digestAlgorithms +AlgorithmIdentifier, encapContentInfo EncapsulatedContentInfo, "
                + "certificates i0 +Certificate?, crls i1 +ANY?, signerInfos +ANY",
        "EncapsulatedContentInfo", "eContentType OID, eContent e0 OCT?",
        "EncryptedData", "version INT, encryptedContentInfo EncryptedContentInfo, unprotectedAttrs i1 SET?",
        "EncryptedContentInfo", "contentType OID, contentEncryptionAlgorithm AlgorithmIdentifier, "
                + "encryptedContent i0 OCT?",
        "IssuerAndSerialNumber", "issuer Name, serialNumber INT",
        "CMSRecipientInfo", "|ktri KeyTransRecipientInfo, kari i1 KeyAgreeRecipientInfo, kekri i2 SEQ, "
                + "pwri i3 SEQ, ori i4 SEQ",
        "KeyTransRecipientInfo", "version INT, rid RecipientIdentifier, keyEncryptionAlgorithm AlgorithmIdentifier, "
                + "encryptedKey OCT",
        "RecipientIdentifier", "|issuerAndSerialNumber IssuerAndSerialNumber, subjectKeyIdentifier i0 OCT",
        "KeyAgreeRecipientInfo", "version INT, originator e0 OriginatorIdentifierOrKey, ukm e1 OCT?, "
                + "keyEncryptionAlgorithm AlgorithmIdentifier, recipientEncryptedKeys RecipientEncryptedKeys",
        "OriginatorIdentifierOrKey", "|issuerAndSerialNumber IssuerAndSerialNumber, subjectKeyIdentifier i0 OCT, "
                + "originatorKey i1 OriginatorPublicKey",
        "OriginatorPublicKey", "algorithm AlgorithmIdentifier, publicKey BIT",
        "RecipientEncryptedKeys", "*RecipientEncryptedKey",
        "RecipientEncryptedKey", "rid KeyAgreeRecipientIdentifier, encryptedKey OCT",
        "KeyAgreeRecipientIdentifier", "|issuerAndSerialNumber IssuerAndSerialNumber, rKeyId i0 RecipientKeyIdentifier",
        "RecipientKeyIdentifier", "subjectKeyIdentifier OCT, date GTIME?, other SEQ?",
        "ECC-CMS-SharedInfo", "keyInfo AlgorithmIdentifier, entityUInfo e0 OCT?, suppPubInfo e2 OCT",
        "RSAES-OAEP-params", "hashAlgorithm e0 AlgorithmIdentifier?, maskGenAlgorithm e1 AlgorithmIdentifier?, "
                + "pSourceAlgorithm e2 AlgorithmIdentifier?",
        "RsaKem", "kem KeyEncapsulationMechanism, dem AlgorithmIdentifier",
        "KeyEncapsulationMechanism", "algorithm OID, parameters ANY?",
        "RsaKemParameters", "keyDerivationFunction KeyDerivationFunction, keyLength INT",
        "KeyDerivationFunction", "algorithm OID, parameters ANY?",
        // PKCS #8, #12 and #5 (RFC 5958, 7292, 8018)
        "PrivateKeyInfo", "version INT, privateKeyAlgorithm AlgorithmIdentifier, privateKey OCT, "
                + "attributes i0 SET?, publicKey i1 BIT?",
        "EncryptedPrivateKeyInfo", "encryptionAlgorithm AlgorithmIdentifier, encryptedData OCT",
        "PKCS8ShroudedKeyBag", "=EncryptedPrivateKeyInfo",
        "PFX", "version INT, authSafe ContentInfo, macData MacData?",
        "MacData", "mac DigestInfo, macSalt OCT, iterations INT=1",
        "DigestInfo", "digestAlgorithm AlgorithmIdentifier, digest OCT",
        "AuthenticatedSafe", "*ContentInfo",
        "SafeContents", "*SafeBag",
        "SafeBag", "bagId OID, bagValue e0 ANY, bagAttributes +PKCS12Attribute?",
        "PKCS12Attribute", "type OID, values +ANY",
        "CertBag", "certId OID, certValue e0 ANY",
        "pkcs-12PbeParams", "salt OCT, iterations INT",
        "RC2CBCParameter", "rc2ParameterVersion INT, iv OCT",
        "RC5-CBC-Parameters", "version INT, rounds INT, blockSizeInBits INT, iv OCT?",
        "SecretKeyInfo", "secretKeyAlgorithm SecretKeyAlgorithm, secretKey OCT?",
        "SecretKeyAlgorithm", "algorithm OCT, parameters ANY?",
        // OCSP (RFC 6960)
        "OCSPRequest", "tbsRequest TBSRequest, optionalSignature e0 Signature?",
        "TBSRequest", "version e0 INT=0, requestorName e1 GeneralName?, requestList *Request, "
                + "requestExtensions e2 Extensions?",
        "Request", "reqCert CertID, singleRequestExtensions e0 Extensions?",
        "CertID", "hashAlgorithm AlgorithmIdentifier, issuerNameHash OCT, issuerKeyHash OCT, serialNumber INT",
        "Signature", "signatureAlgorithm AlgorithmIdentifier, signature BIT, certs e0 PkiPath?",
        "OCSPResponse", "responseStatus ENUM, responseBytes e0 ResponseBytes?",
        "ResponseBytes", "responseType OID, response OCT",
        "BasicOCSPResponse", "tbsResponseData ResponseData, signatureAlgorithm AlgorithmIdentifier, "
                + "signature BIT, certs e0 PkiPath?",
        "ResponseData", "version e0 INT=0, responderID ResponderID, producedAt GTIME, responses *SingleResponse, "
                + "responseExtensions e1 Extensions?",
        "ResponderID", "|byName e1 Name, byKey e2 KeyHash",
        "KeyHash", "=OCT",
        "SingleResponse", "certID CertID, certStatus CertStatus, thisUpdate GTIME, nextUpdate e0 GTIME?, "
                + "singleExtensions e1 Extensions?",
        "CertStatus", "|good i0 NULL, revoked i1 RevokedInfo, unknown i2 NULL",
        "RevokedInfo", "revocationTime GTIME, revocationReason e0 ENUM?",
        "AcceptableResponses", "*OID",
        // CMP and CRMF (RFC 4210, 4211)
        "PKIMessage", "header PKIHeader, body PKIBody, protection e0 BIT?, extraCerts e1 *ANY?",
        "PKIHeader", "pvno INT, sender GeneralName, recipient GeneralName, messageTime e0 GTIME?, "
                + "protectionAlg e1 AlgorithmIdentifier?, senderKID e2 OCT?, recipKID e3 OCT?, "
                + "transactionID e4 OCT?, senderNonce e5 OCT?, recipNonce e6 OCT?, freeText e7 PKIFreeText?, "
                + "generalInfo e8 *ANY?",
        "PKIFreeText", "*UTF8",
        "PKIBody", "|ir e0 CertReqMessages, ip e1 CertRepMessage, cr e2 CertReqMessages, cp e3 CertRepMessage, "
                + "kur e7 CertReqMessages, kup e8 CertRepMessage, rr e11 RevReqContent, rp e12 RevRepContent, "
                + "pkiconf e19 NULL, genm e21 *ANY, genp e22 *ANY, error e23 ErrorMsgContent, "
                + "certConf e24 CertConfirmContent, pollReq e25 *ANY, pollRep e26 *ANY",
        "CertReqMessages", "*CertReqMsg",
        "CertReqMsg", "certReq CertRequest, popo ANY?, regInfo *ANY?",
        "CertRequest", "certReqId INT, certTemplate CertTemplate, controls *ANY?",
        "CertTemplate", "version i0 INT?, serialNumber i1 INT?, signingAlg i2 AlgorithmIdentifier?, issuer i3 Name?, "
                + "validity i4 OptionalValidity?, subject i5 Name?, publicKey i6 SubjectPublicKeyInfo?, "
                + "issuerUID i7 BIT?, subjectUID i8 BIT?, extensions i9 Extensions?",
        "OptionalValidity", "notBefore e0 TIME?, notAfter e1 TIME?",
        "CertRepMessage", "caPubs e1 *ANY?, response *CertResponse",
        "CertResponse", "certReqId INT, status PKIStatusInfo, certifiedKeyPair CertifiedKeyPair?, rspInfo OCT?",
        "CertifiedKeyPair", "certOrEncCert CertOrEncCert, privateKey e0 ANY?, publicationInfo e1 ANY?",
        "CertOrEncCert", "|certificate e0 ANY, encryptedCert e1 ANY",
        "PKIStatusInfo", "status INT, statusString PKIFreeText?, failInfo BIT?",
        "ErrorMsgContent", "pKIStatusInfo PKIStatusInfo, errorCode INT?, errorDetails PKIFreeText?",
        "RevReqContent", "*RevDetails",
        "RevDetails", "certDetails CertTemplate, crlEntryDetails Extensions?",
        "RevRepContent", "status *PKIStatusInfo, revCerts e0 *CertId?, crls e1 *ANY?",
        "CertId", "issuer GeneralName, serialNumber INT",
        "CertConfirmContent", "*CMPCertStatus",
        "CMPCertStatus", "certHash OCT, certReqId INT, statusInfo PKIStatusInfo?",
        "PBMParameter", "salt OCT, owf AlgorithmIdentifier, iterationCount INT, mac AlgorithmIdentifier",
    };

    /**
     * Maps a type name to one of two kinds of value: a Template for the table's definitions, or an
     * object that buildType, decodeType, accepts and the other helpers treat as an Asn1Encodable.
     */
    private static final Map<String, Object> TYPES = new HashMap<>();

    static {
        // Name and type pairs. The loop below steps by two, so every name must be followed by its
        // type.
        final Object[] universal = {"INT", AsnUniversalType.INTEGER, "BOOL", AsnBooleanType.INSTANCE,
            "ENUM", AsnEnumerated.INSTANCE, "BIT", AsnUniversalType.BIT_STRING, "OCT", AsnUniversalType.OCTET_STRING,
            "NULL", AsnUniversalType.NULL, "OID", AsnUniversalType.OID, "UTF8", AsnUniversalType.UTF8_STRING,
            "IA5", AsnUniversalType.IA5_STRING,
            "GTIME", AsnUniversalType.GENERALIZED_TIME, "TIME", AsnUniversalType.TIME, "SEQ", AsnUniversalType.SEQUENCE,
            "SET", AsnUniversalType.SET, "ANY", AsnUniversalType.ANY};
        for (int i = 0; i < universal.length; i += 2) {
            TYPES.put((String) universal[i], universal[i + 1]);
        }
        // DEFINITIONS alternates names and definitions, so its length must stay even. Only the
        // definition strings are parsed here; the type names inside them are resolved later by
        // type(), which lets a template name a template defined after it.
        for (int i = 0; i < DEFINITIONS.length; i += 2) {
            TYPES.put(DEFINITIONS[i], new Template(DEFINITIONS[i + 1]));
        }
    }

    private Asn1Builder() {
    }

    /** A field of a SEQUENCE template, or an alternative of a CHOICE. */
    static final class Field {
        final String name;
        final Asn1Tag tag;
        final String type;
        final boolean optional;
        final String defaultValue;

        /**
         * Parses one field spec. The spec is split on single spaces and trimmed first, because the
         * definition was split on commas and each part keeps a leading space.
         */
        Field(final String spec) {
            final String[] w = spec.trim().split(" ");
            name = w[0];
            // Three words means a tag is present. "version e0 INT=0" gives tag class 2
            // (context-specific), number 0, explicit. With two words there is no tag, as in
            // "serialNumber INT".
            tag = w.length < 3 ? null : new Asn1Tag(2, Integer.parseInt(w[1].substring(1)), w[1].charAt(0) == 'e');
            // The limit -1 keeps the empty text after a trailing '?'. "BIT?" becomes ["BIT", ""]:
            // optional, no default. "INT=0" becomes ["INT", "0"]: optional, with default "0". A
            // DEFAULT field therefore also counts as optional when decoding.
            final String[] t = w[w.length - 1].split("[?=]", -1);
            type = t[0];
            optional = t.length > 1;
            defaultValue = t.length > 1 && !t[1].isEmpty() ? t[1] : null;
        }
    }

    /** A template: its kind ('S' SEQUENCE, '|' CHOICE, '*' SEQUENCE OF, '+' SET OF, '=' alias) and parts. */
    private static final class Template {
        final char kind;
        final Field[] fields;
        final String elem;

        Template(final String def) {
            final char c = def.charAt(0);
            // A definition whose first character is none of "|*+=" is a plain SEQUENCE of fields
            // and gets kind 'S'.
            kind = "|*+=".indexOf(c) < 0 ? 'S' : c;
            // For SEQUENCE OF, SET OF and aliases the rest of the string is the element or aliased
            // type name, for example "*RelativeDistinguishedName" gives
            // "RelativeDistinguishedName". These kinds have no fields.
            elem = kind == 'S' || kind == '|' ? null : def.substring(1);
            if (elem != null) {
                fields = null;
            } else {
                // A CHOICE drops its leading '|' before its alternatives are split on commas. Each
                // alternative is then parsed like a SEQUENCE field.
                final String[] parts = (kind == 'S' ? def : def.substring(1)).split(",");
                fields = new Field[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    fields[i] = new Field(parts[i]);
                }
            }
        }
    }

    private static Object type(final String name) {
        // Inline collection types in field specs, such as "*Request" or "+AlgorithmIdentifier",
        // are not in TYPES. A fresh Template is built for them on every call.
        if (name.charAt(0) == '*' || name.charAt(0) == '+') {
            return new Template(name);
        }
        final Object t = TYPES.get(name);
        // An unknown name raises IllegalArgumentException rather than AsnParseException. The
        // public decode methods resolve the name before decodeBytes, so this exception reaches
        // their callers unwrapped.
        if (t == null) {
            throw new IllegalArgumentException("Unknown ASN.1 template: " + name);
        }
        return t;
    }

    // ---------------------------------------------------------------- building

    /** Builds a value of the named template from nodes and Java values (arrays or lists for structures). */
    public static ASN1Node build(final String template, final Object value) {
        return buildType(type(template), value);
    }

    /** Builds a value of the type; a node passes through, carrying the type's tag. */
    public static ASN1Node build(final Asn1Encodable type, final Object value) {
        // The type's own tag, if it has one, is applied over the node built from the untagged
        // type. A node already marked as a CHOICE alternative is passed to tagged() as open, so it
        // is tagged explicitly.
        final ASN1Node n = type.untagged().fromObject(value);
        final Asn1Tag t = type.ownTag();
        return t == null ? n : tagged(n, t, n.choice);
    }

    /** The node as the alternative of the named CHOICE that its tag selects. */
    public static ASN1Node choice(final String template, final ASN1Node node) {
        // The node goes through buildType. For a CHOICE template this reaches choose(), and for an
        // alias it reaches the aliased type.
        return buildType(type(template), node);
    }

    private static ASN1Node buildType(final Object type, final Object v) {
        // Simple types build the value themselves. Templates are handled by kind below.
        if (type instanceof Asn1Encodable) {
            return build((Asn1Encodable) type, v);
        }
        final Template t = (Template) type;
        // An alias ("=OCT", "=EncryptedPrivateKeyInfo") builds exactly as the type it names.
        if (t.kind == '=') {
            return buildType(type(t.elem), v);
        }
        if (t.kind == '|') {
            // A one-element array around a CHOICE value is unwrapped, so both node and {node} are
            // accepted.
            return choose(t, v instanceof Object[] && ((Object[]) v).length == 1 ? ((Object[]) v)[0] : v);
        }
        // A ready-made node for a structured template is used as it is, without checking it
        // against the template.
        if (v instanceof ASN1Node) {
            return (ASN1Node) v;
        }
        final List<?> values = list(v);
        // SEQUENCE OF and SET OF have no fields. Every value is built as the element type, and the
        // '+' kind marks the result as a SET.
        if (t.fields == null) {
            final ASN1Node[] children = new ASN1Node[values.size()];
            for (int i = 0; i < children.length; i++) {
                children[i] = buildType(type(t.elem), values.get(i));
            }
            return new AsnSequence(children, t.kind == '+', null, false);
        }
        // Fewer values than fields is allowed: the trailing fields stay null and are left out of
        // the encoding. More values than fields cannot be placed, so they are rejected.
        if (values.size() > t.fields.length) {
            throw new AsnParseException("Too many values: " + values.size() + " for " + t.fields.length + " fields");
        }
        final ASN1Node[] children = new ASN1Node[t.fields.length];
        for (int i = 0; i < values.size(); i++) {
            final Field f = t.fields[i];
            // A null value leaves its field absent. Whether the field is optional is not checked
            // here.
            final ASN1Node n = values.get(i) == null ? null : buildType(type(f.type), values.get(i));
            // DER leaves out a field equal to its DEFAULT. The test compares the node's toString
            // with the text after '=', so a node whose string form is "0" for "version e0 INT=0"
            // is dropped.
            if (n != null && !n.toString().equals(f.defaultValue)) {
                // A tagged field whose value is a CHOICE or an open type is tagged explicitly, as
                // ASN.1 requires for those types. Other values take the tag in the mode the
                // template gives.
                children[i] = f.tag == null ? n : tagged(n, f.tag, n.choice || isOpen(type(f.type)));
            }
        }
        return new AsnSequence(children, false, t.fields, false);
    }

    private static ASN1Node choose(final Template t, final Object v) {
        // A CHOICE cannot be inferred from a plain Java value. The caller must supply a node whose
        // tag selects the alternative.
        if (!(v instanceof ASN1Node)) {
            throw new AsnParseException("A CHOICE value must be a node");
        }
        final ASN1Node n = (ASN1Node) v;
        // A node that is already an alternative of this CHOICE, matched by name, is returned
        // unchanged so it is not tagged a second time.
        for (final Field f : t.fields) {
            if (n.choice && f.name.equals(n.name)) {
                return n;
            }
        }
        for (final Field f : t.fields) {
            // A tagged alternative matches a node carrying the same tag. An untagged alternative
            // matches an untagged node whose own tag its type accepts. For "Name", an untagged
            // SEQUENCE (16) is accepted by rdnSequence because RDNSequence is a SEQUENCE OF.
            if (f.tag != null ? f.tag.equals(n.tag) : n.tag == null && accepts(type(f.type), n.getTag().getId())) {
                // The node is copied before name and choice are set, so the caller's node is not
                // changed.
                final ASN1Node c = f.tag == null ? n.copy() : tagged(n, f.tag, isOpen(type(f.type)));
                c.name = f.name;
                c.choice = true;
                return c;
            }
        }
        throw new AsnParseException("No alternative of the CHOICE has tag " + n.getTag());
    }

    /** A copy of the node under the tag, in the tag's mode (explicit when the tagged type is open). */
    private static ASN1Node tagged(final ASN1Node n, final Asn1Tag t, final boolean open) {
        final ASN1Node c = n.copy();
        // The tag is forced to explicit when the type is open, whatever the template says.
        final boolean explicit = t.explicit || open;
        // A node already wrapped in this outer tag is kept as it is, which makes re-tagging
        // idempotent.
        if (t.equals(n.outer)) {
            return c;
        }
        // The same tag as the node's own only has its mode updated.
        if (t.equals(n.tag)) {
            c.tag = t.withMode(explicit);
        } else if (!explicit) {
            c.tag = t.withMode(n.tag != null && n.tag.explicit);
        } else if (n.tag == null) {
            c.tag = t.withMode(true);
        } else {
            c.outer = t.withMode(true);
        }
        return c;
    }

    private static List<?> list(final Object v) {
        // Arrays are viewed as lists, lists pass through, and any other value is treated as a
        // single value. A lone value for a SEQUENCE template therefore fills the first field.
        return v instanceof Object[] ? Arrays.asList((Object[]) v)
                : v instanceof List ? (List<?>) v : Collections.singletonList(v);
    }

    /** A node for a value of an open type: a node, a list (a SEQUENCE or SET) or a simple Java value. */
    static ASN1Node toNode(final Object v, final boolean set) {
        // A ready node is used as it is.
        if (v instanceof ASN1Node) {
            return (ASN1Node) v;
        }
        // Arrays and lists become a SEQUENCE, or a SET when requested. Nested lists are always
        // SEQUENCEs, and null entries stay null.
        if (v instanceof Object[] || v instanceof List) {
            final List<?> values = list(v);
            final ASN1Node[] children = new ASN1Node[values.size()];
            for (int i = 0; i < children.length; i++) {
                children[i] = values.get(i) == null ? null : toNode(values.get(i), false);
            }
            return new AsnSequence(children, set, null, false);
        }
        // Boolean is tested apart from the table below. Booleans map to the BOOLEAN type, which is
        // not one of the AsnUniversalType choices.
        if (v instanceof Boolean) {
            return AsnBooleanType.INSTANCE.fromObject(v);
        }
        // Java class to universal type: Number gives INTEGER, byte[] gives OCTET STRING, boolean[]
        // gives BIT STRING, String gives UTF8String, Date gives TIME and AlgorithmId gives OBJECT
        // IDENTIFIER.
        final AsnUniversalType t = v instanceof Number ? AsnUniversalType.INTEGER
                : v instanceof byte[] ? AsnUniversalType.OCTET_STRING : v instanceof boolean[] ? AsnUniversalType.BIT_STRING
                : v instanceof String ? AsnUniversalType.UTF8_STRING : v instanceof Date ? AsnUniversalType.TIME
                : v instanceof AlgorithmId ? AsnUniversalType.OID : null;
        // No other Java class has an encoding, so any other value is rejected.
        if (t == null) {
            throw new AsnParseException("Cannot encode " + v);
        }
        return t.fromObject(v);
    }

    /** An OCTET STRING holding the DER encoding of the node. */
    public static ASN1Node wrapOctets(final ASN1Node node) {
        // Gives the value an OCTET STRING wrapper holding its full DER bytes, as fields such as
        // extnValue or ResponseBytes.response need.
        return new BerOctetString(encode(node));
    }

    /** The DER encoding of the node, its tags included. */
    public static byte[] encode(final ASN1Node node) {
        // The node converts itself to a Bouncy Castle primitive, which is then DER-encoded.
        return der(node.toAsn1());
    }

    // ---------------------------------------------------------------- decoding

    public static ASN1Node decode(final String template, final byte[] data) {
        // Decodes the first element of the array. Trailing bytes are ignored.
        return decode(template, data, 0);
    }

    /** Decodes the element at the offset; bytes after it are not read. */
    public static ASN1Node decode(final String template, final byte[] data, final int offset) {
        // The wrapped buffer keeps absolute indexes into the whole array, with its position at the
        // offset and its limit at the array's end. The header helpers rely on these absolute
        // positions.
        return decode(template, ByteBuffer.wrap(data, offset, data.length - offset));
    }

    /** Decodes the element at the buffer's position and moves past it. */
    public static ASN1Node decode(final String template, final ByteBuffer buffer) {
        // The element is copied out of the buffer before parsing, so Bouncy Castle sees exactly
        // one TLV.
        return decodeBytes(type(template), bytes(nextElement(buffer)));
    }

    /** Decodes the element whose header the stream has just read. */
    public static ASN1Node decode(final String template, final BerInputStream in) throws IOException {
        // The element's bytes are rebuilt from the stream before parsing.
        return decodeBytes(type(template), element(in));
    }

    public static ASN1Node decode(final Asn1Encodable type, final byte[] data) {
        return decode(type, data, 0);
    }

    public static ASN1Node decode(final Asn1Encodable type, final byte[] data, final int offset) {
        return decode(type, ByteBuffer.wrap(data, offset, data.length - offset));
    }

    public static ASN1Node decode(final Asn1Encodable type, final ByteBuffer buffer) {
        return decodeBytes(type, bytes(nextElement(buffer)));
    }

    public static ASN1Node decode(final Asn1Encodable type, final BerInputStream in) throws IOException {
        return decodeBytes(type, element(in));
    }

    private static ASN1Node decodeBytes(final Object type, final byte[] tlv) {
        try {
            // ANY keeps the parsed primitive together with its original bytes, so the value can be
            // re-emitted exactly as it was received.
            final ASN1Primitive p = parse(tlv);
            return type == AsnUniversalType.ANY ? new ASN1Certificate(p, tlv) : decodeType(type, p);
        } catch (AsnParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new AsnParseException("Invalid encoding: " + e.getMessage(), e);
        }
    }

    private static ASN1Node decodeType(final Object type, final ASN1Primitive p) {
        if (type instanceof Asn1Encodable) {
            final Asn1Encodable e = (Asn1Encodable) type;
            // A type with its own tag is decoded through that tag, and the tag is kept on the
            // node.
            if (e.ownTag() != null) {
                return decodeTagged(e.untagged(), e.ownTag(), p, true);
            }
            // An untagged simple type must accept the element's combined tag id before it decodes
            // the element.
            if (!e.accepts(idOf(p))) {
                throw new AsnParseException("Expected " + e + " but found tag " + tagName(p));
            }
            return e.decodeUntagged(p);
        }
        final Template t = (Template) type;
        // An alias decodes exactly as the type it names.
        if (t.kind == '=') {
            return decodeType(type(t.elem), p);
        }
        if (t.kind == '|') {
            // The first alternative whose tag, or whose accepted universal tag, matches the
            // element wins. That alternative's tag is kept on the node so the value re-encodes
            // with it.
            for (final Field f : t.fields) {
                if (matches(f, p)) {
                    final ASN1Node n = decodeTagged(type(f.type), f.tag, p, true);
                    n.name = f.name;
                    n.choice = true;
                    return n;
                }
            }
            throw new AsnParseException("No alternative of the CHOICE has tag " + tagName(p));
        }
        // SET OF needs a SET. SEQUENCE and SEQUENCE OF need a SEQUENCE.
        if (t.kind == '+' ? !(p instanceof ASN1Set) : !(p instanceof ASN1Sequence)) {
            throw new AsnParseException("Expected a " + (t.kind == '+' ? "SET" : "SEQUENCE") + " but found tag "
                    + tagName(p));
        }
        final ASN1Encodable[] elements = p instanceof ASN1Set ? ((ASN1Set) p).toArray() : ((ASN1Sequence) p).toArray();
        // Collections decode every element as the element type, in the order received.
        if (t.fields == null) {
            final ASN1Node[] children = new ASN1Node[elements.length];
            for (int i = 0; i < children.length; i++) {
                children[i] = decodeType(type(t.elem), elements[i].toASN1Primitive());
            }
            return new AsnSequence(children, t.kind == '+', null, true);
        }
        final ASN1Node[] children = new ASN1Node[t.fields.length];
        // k is the cursor into the received elements. It advances only when a field consumes an
        // element.
        int k = 0;
        for (int i = 0; i < children.length; i++) {
            final Field f = t.fields[i];
            // Matching is greedy with no backtracking. In TBSCertificate without a [0] version,
            // the first element is an INTEGER (tag 2), which does not match [0], so version stays
            // null and serialNumber takes the INTEGER.
            if (k < elements.length && matches(f, elements[k].toASN1Primitive())) {
                children[i] = decodeTagged(type(f.type), f.tag, elements[k++].toASN1Primitive(), false);
            } else if (!f.optional) {
                throw new AsnParseException("Missing field " + f.name);
            }
        }
        // Any elements left after the last field cannot belong to the template. The message names
        // the template's last field.
        if (k < elements.length) {
            throw new AsnParseException("Unexpected element after field " + t.fields[children.length - 1].name);
        }
        return new AsnSequence(children, false, t.fields, true);
    }

    /**
     * Decodes a value under a tag. An implicit tag stays on the node; an explicit one is kept only for a
     * CHOICE alternative, as a field's tag is added back by the decoded sequence.
     */
    private static ASN1Node decodeTagged(final Object type, final Asn1Tag t, final ASN1Primitive p, final boolean keep) {
        if (t == null) {
            return decodeType(type, p);
        }
        // The element must be a tagged object whose class and number, combined as in combineTag,
        // equal the expected tag.
        if (!(p instanceof ASN1TaggedObject) || idOf(p) != t.getId()) {
            throw new AsnParseException("Expected tag " + t + " but found " + tagName(p));
        }
        final ASN1TaggedObject o = (ASN1TaggedObject) p;
        // A CHOICE or open type under a tag is explicit, as in building, so its content is a
        // complete inner element.
        final boolean explicit = t.explicit || isOpen(type);
        // An implicit tag hides the universal tag, so the content is read back as the type's
        // universal tag. "issuerUniqueID i1 BIT?" is read as a BIT STRING (3).
        final ASN1Node n = decodeType(type, explicit ? o.getExplicitBaseObject().toASN1Primitive()
                : o.getBaseUniversal(false, universalOf(type)));
        // Implicit tags stay on the node so the value re-encodes under the same tag.
        if (!explicit) {
            n.tag = t;
        } else if (keep && n.tag == null) {
            n.tag = t.withMode(true);
        } else if (keep) {
            n.outer = t.withMode(true);
        }
        return n;
    }

    private static boolean matches(final Field f, final ASN1Primitive p) {
        // A tagged field matches on the tag alone. An untagged field asks its type.
        return f.tag != null ? f.tag.getId() == idOf(p) : accepts(type(f.type), idOf(p));
    }

    private static boolean accepts(final Object type, final int id) {
        // A simple type with its own tag matches only that tag.
        if (type instanceof Asn1Encodable) {
            final Asn1Tag t = ((Asn1Encodable) type).ownTag();
            return t != null ? t.getId() == id : ((Asn1Encodable) type).accepts(id);
        }
        final Template t = (Template) type;
        // A CHOICE accepts any tag that one of its alternatives accepts.
        if (t.kind == '|') {
            for (final Field f : t.fields) {
                if (f.tag != null ? f.tag.getId() == id : accepts(type(f.type), id)) {
                    return true;
                }
            }
            return false;
        }
        // Aliases defer to the aliased type. SEQUENCE and SEQUENCE OF accept 16, and SET OF
        // accepts 17.
        return t.kind == '=' ? accepts(type(t.elem), id) : id == (t.kind == '+' ? 17 : 16);
    }

    private static boolean isOpen(final Object type) {
        if (type instanceof Asn1Encodable) {
            // Among simple types, only AsnUniversalType values can be open.
            return type instanceof AsnUniversalType && ((AsnUniversalType) type).isOpen();
        }
        final Template t = (Template) type;
        // A CHOICE is treated as open, and so is an alias of an open type. Both force explicit
        // tagging.
        return t.kind == '|' || t.kind == '=' && isOpen(type(t.elem));
    }

    private static int universalOf(final Object type) {
        if (type instanceof Asn1Encodable) {
            return ((Asn1Encodable) type).universalTag;
        }
        final Template t = (Template) type;
        // The universal tag used to read implicitly tagged content. Templates other than SET OF
        // give 16 (SEQUENCE).
        return t.kind == '=' ? universalOf(type(t.elem)) : t.kind == '+' ? 17 : 16;
    }

    /** The node for a decoded element of no particular template. */
    static ASN1Node generic(final ASN1Primitive p) {
        // SEQUENCE and SET contents are converted recursively, keeping their order.
        if (p instanceof ASN1Sequence || p instanceof ASN1Set) {
            final ASN1Encodable[] es = p instanceof ASN1Set ? ((ASN1Set) p).toArray() : ((ASN1Sequence) p).toArray();
            final ASN1Node[] children = new ASN1Node[es.length];
            for (int i = 0; i < es.length; i++) {
                children[i] = generic(es[i].toASN1Primitive());
            }
            return new AsnSequence(children, p instanceof ASN1Set, null, true);
        }
        if (p instanceof ASN1Integer) {
            return new AsnInteger(((ASN1Integer) p).getValue());
        }
        if (p instanceof ASN1Enumerated) {
            return new EnumeratedValue(AsnEnumerated.INSTANCE, ((ASN1Enumerated) p).getValue());
        }
        if (p instanceof ASN1Boolean) {
            return new AsnBooleanValue(AsnBooleanType.INSTANCE, ((ASN1Boolean) p).isTrue());
        }
        if (p instanceof ASN1OctetString) {
            return new BerOctetString(((ASN1OctetString) p).getOctets());
        }
        if (p instanceof ASN1BitString) {
            return new BerBitString(((ASN1BitString) p).getBytes(), ((ASN1BitString) p).getPadBits());
        }
        if (p instanceof ASN1Null) {
            return new DerNull();
        }
        if (p instanceof ASN1ObjectIdentifier) {
            return new ObjectIdentifier(((ASN1ObjectIdentifier) p).getId());
        }
        // BMPString is tested before the general ASN1String case, so it gets its own node class.
        if (p instanceof ASN1BMPString) {
            return new BmpString(AsnUniversalType.BMP_STRING, ((ASN1String) p).getString());
        }
        if (p instanceof ASN1String) {
            return new AsnStringValue(p);
        }
        if (p instanceof ASN1UTCTime || p instanceof ASN1GeneralizedTime) {
            return new AsnTime(p);
        }
        // Any other primitive, such as a tagged object, is kept as a raw primitive with no
        // original bytes.
        return new ASN1Certificate(p, null);
    }

    // ---------------------------------------------------------------- tags

    /** The context-specific tag [number]. */
    public static Asn1ContextTag contextTag(final int number) {
        return new Asn1ContextTag(number);
    }

    /** A tag class (0 universal .. 3 private) and number as one int. */
    public static int combineTag(final int tagClass, final int number) {
        // The class goes in the top two bits and the number in the low 30. Context [3] gives (2 <<
        // 30) | 3 = 0x80000003, which is negative as an int.
        return tagClass << 30 | number;
    }

    /** The tag number of a combined tag. */
    public static int tagNumber(final int tag) {
        // Masks off the two class bits, so 0x80000003 gives 3.
        return tag & 0x3FFFFFFF;
    }

    static int idOf(final ASN1Primitive p) {
        if (p instanceof ASN1TaggedObject) {
            // Bouncy Castle gives the tag class as its identifier-octet bit pattern. Shifting
            // right by 6 turns context-specific (0x80) into class 2.
            return combineTag(((ASN1TaggedObject) p).getTagClass() >> 6, ((ASN1TaggedObject) p).getTagNo());
        }
        // SEQUENCE and SET are fixed at 16 and 17. Other primitives take the low five bits of
        // their first DER octet, which is the universal tag number when that number is below 31.
        return p instanceof ASN1Sequence ? 16 : p instanceof ASN1Set ? 17 : der(p)[0] & 0x1F;
    }

    private static String tagName(final ASN1Primitive p) {
        final int id = idOf(p);
        // An unsigned shift is used because a combined id with class 2 or 3 is negative.
        return new Asn1Tag(id >>> 30, tagNumber(id), false).toString();
    }

    // ---------------------------------------------------------------- bytes and buffers

    static byte[] der(final ASN1Primitive p) {
        try {
            // DER encoding of an in-memory primitive is not expected to fail. An IOException is
            // still reported as AsnParseException, so callers handle a single exception type.
            return p.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new AsnParseException("Cannot encode " + p, e);
        }
    }

    static ASN1Primitive parse(final byte[] tlv) {
        try {
            // Bouncy Castle's IOException for malformed bytes becomes AsnParseException, matching
            // the other decode errors.
            return ASN1Primitive.fromByteArray(tlv);
        } catch (IOException e) {
            throw new AsnParseException("Invalid encoding: " + e.getMessage(), e);
        }
    }

    /** The content octets of a definite-length encoding. */
    static byte[] contents(final byte[] tlv) {
        // The header length comes from header(), and everything after it is returned as content.
        final int h = header(ByteBuffer.wrap(tlv), 0)[0];
        return Arrays.copyOfRange(tlv, h, tlv.length);
    }

    /** The DER encoding of a universal value from its content octets. */
    static byte[] tlv(final int universalTag, final byte[] content) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SEQUENCE (16) and SET (17) are constructed, so the 0x20 bit turns them into 0x30 and
        // 0x31. Other tags are written as a single octet.
        out.write(universalTag == 16 || universalTag == 17 ? universalTag | 0x20 : universalTag);
        final int n = content.length;
        // Short form: lengths under 128 fit in the single length octet.
        if (n < 0x80) {
            out.write(n);
        } else {
            // k is the byte count of n, computed as ceil((32 - leading zeros) / 8). For n = 200
            // (24 leading zeros), k = 1 and the length is 0x81 0xC8. For n = 256, k = 2 and the
            // length is 0x82 0x01 0x00.
            final int k = (39 - Integer.numberOfLeadingZeros(n)) / 8;
            out.write(0x80 | k);
            for (int i = k - 1; i >= 0; i--) {
                out.write(n >>> 8 * i);
            }
        }
        out.write(content, 0, n);
        return out.toByteArray();
    }

    /** The lengths of the header at the position and of the content (-1 when indefinite). */
    private static int[] header(final ByteBuffer b, final int pos) {
        try {
            int p = pos;
            // Low tag bits 0x1F mean a high tag number. Its octets continue while their top bit is
            // set.
            if ((b.get(p++) & 0x1F) == 0x1F) {
                while ((b.get(p++) & 0x80) != 0) {
                    continue;
                }
            }
            int len = b.get(p++) & 0xFF;
            // 0x80 is the indefinite-length form, reported as -1.
            if (len == 0x80) {
                len = -1;
            } else if (len > 0x80) {
                int k = len & 0x7F;
                // Long-form lengths of more than four octets cannot fit an int. 0xFF also lands
                // here, as k = 127.
                if (k > 4) {
                    throw new AsnParseException("Length field too long");
                }
                len = 0;
                while (k-- > 0) {
                    len = len << 8 | b.get(p++) & 0xFF;
                }
                // Four length octets with the top bit set overflow into a negative int, which is
                // more than Integer.MAX_VALUE.
                if (len < 0) {
                    throw new AsnParseException("Length too large");
                }
            }
            // For 30 82 01 00 this gives {4, 256}.
            return new int[] {p - pos, len};
        } catch (IndexOutOfBoundsException e) {
            throw new AsnParseException("Truncated encoding", e);
        }
    }

    private static int elementLength(final ByteBuffer b, final int pos) {
        final int[] h = header(b, pos);
        if (h[1] >= 0) {
            // The sum is computed in long, so a huge length cannot overflow and pass the limit
            // check.
            if ((long) pos + h[0] + h[1] > b.limit()) {
                throw new AsnParseException("Truncated encoding");
            }
            return h[0] + h[1];
        }
        int p = pos + h[0];
        // An indefinite length is measured by stepping over nested elements, recursing into
        // indefinite ones, until the end-of-contents marker: tag 0 with length 0.
        while (header(b, p)[1] != 0 || b.get(p) != 0) {
            p += elementLength(b, p);
        }
        // The total includes the two end-of-contents octets.
        return p + 2 - pos;
    }

    /** The element at the buffer's position, as a buffer of its own; the position moves past it. */
    public static ByteBuffer nextElement(final ByteBuffer buffer) {
        // The element's length is measured from absolute positions, starting at the buffer's
        // current position.
        final int n = elementLength(buffer, buffer.position());
        // The slice shares the buffer's content and starts at index 0 at the current position, so
        // limiting it to n exposes exactly this element.
        final ByteBuffer e = buffer.slice();
        e.limit(n);
        buffer.position(buffer.position() + n);
        return e;
    }

    /** Moves the position past the tag and length of the element there. */
    public static void skipHeader(final ByteBuffer buffer) {
        // Moves to the first content octet. For a constructed element, that is the header of its
        // first child.
        buffer.position(buffer.position() + header(buffer, buffer.position())[0]);
    }

    /** Moves the position past the tag octets there. */
    public static void skipTag(final ByteBuffer buffer) {
        int p = buffer.position();
        // Same tag walk as header(): high tag numbers continue while the top bit is set.
        if ((buffer.get(p++) & 0x1F) == 0x1F) {
            while ((buffer.get(p++) & 0x80) != 0) {
                continue;
            }
        }
        buffer.position(p);
    }

    /** Moves the position past the length octets there. */
    public static void skipLength(final ByteBuffer buffer) {
        // Reads the first length octet, then skips the k further octets of a long form. Short form
        // and indefinite form (0x80) skip nothing more.
        final int b = buffer.get() & 0xFF;
        buffer.position(buffer.position() + (b > 0x80 ? b & 0x7F : 0));
    }

    /** Reads the whole stream. */
    public static ByteBuffer read(final InputStream in) throws IOException {
        // Reads the stream to its end and wraps the bytes in a buffer positioned at 0.
        return ByteBuffer.wrap(in.readAllBytes());
    }

    /**
     * Copies the remaining bytes. The source buffer's position moves to its limit.
     */
    private static byte[] bytes(final ByteBuffer b) {
        final byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    /** The encoding of the element whose header the stream has just read, as it was read. */
    private static byte[] element(final BerInputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starts with the header octets the stream has just read.
        out.write(in.getHeader());
        // Constructed content is rebuilt child by child, each through a recursive call after its
        // header is read.
        if (in.isConstructed()) {
            final boolean indefinite = in.getContentLength() == BerInputStream.INDEFINITE_LENGTH;
            while (in.readHeader()) {
                out.write(element(in));
            }
            // Two zero octets are appended, so the rebuilt bytes end with the end-of-contents
            // marker that the indefinite-length form requires.
            if (indefinite) {
                out.write(new byte[2]);
            }
        } else {
            out.write(in.readContent());
        }
        return out.toByteArray();
    }
}
