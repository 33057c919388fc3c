/*
 * Defines one shared instance per universal type, plus the open types ANY and TIME, which have
 * negative sentinel tags. fromObject turns plain Java values into the matching node class, picking
 * on the universal tag. A retagged copy from newType keeps that universal tag and name, so it
 * builds and reads values just as the original does. Decoding rebuilds a TLV from the universal
 * tag and the content octets, then hands it to Asn1Builder; ANY keeps whatever it reads.
 */
package com.rsa.cryptoj.cmp;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The universal types the PKI and parameter encodings use, and ANY (an open type, kept as read). TIME is
 * the X.509 Time choice of UTCTime and GeneralizedTime.
 */
public final class AsnUniversalType extends AsnPrimitiveType {

    /**
     * The negative sentinels mark types with no single universal tag; isOpen and fromBytes rely on
     * them being below zero.
     */
    private static final int ANY_TAG = -1;
    private static final int TIME_TAG = -2;

    public static final AsnUniversalType INTEGER = new AsnUniversalType(2, "INTEGER");
    public static final AsnUniversalType BIT_STRING = new AsnUniversalType(3, "BIT STRING");
    public static final AsnUniversalType OCTET_STRING = new AsnUniversalType(4, "OCTET STRING");
    public static final AsnUniversalType NULL = new AsnUniversalType(5, "NULL");
    public static final AsnUniversalType OID = new AsnUniversalType(6, "OBJECT IDENTIFIER");
    public static final AsnUniversalType UTF8_STRING = new AsnUniversalType(12, "UTF8String");
    public static final AsnUniversalType SEQUENCE = new AsnUniversalType(16, "SEQUENCE");
    public static final AsnUniversalType SET = new AsnUniversalType(17, "SET");
    public static final AsnUniversalType IA5_STRING = new AsnUniversalType(22, "IA5String");
    public static final AsnUniversalType GENERALIZED_TIME = new AsnUniversalType(24, "GeneralizedTime");
    public static final AsnUniversalType BMP_STRING = new AsnUniversalType(30, "BMPString");
    public static final AsnUniversalType TIME = new AsnUniversalType(TIME_TAG, "Time");
    public static final AsnUniversalType ANY = new AsnUniversalType(ANY_TAG, "ANY");

    private final String typeName;

    private AsnUniversalType(final int universalTag, final String typeName) {
        // A tag class of -1 means untagged, so the tag number is the universal tag itself.
        this(-1, universalTag, universalTag, typeName);
    }

    private AsnUniversalType(final int tagClass, final int tag, final int universalTag, final String typeName) {
        super(tagClass, tag, universalTag, null);
        this.typeName = typeName;
    }

    @Override
    Asn1Encodable newType(final int tagClass, final int tagNumber, final String module) {
        // Only the tag changes; universalTag and typeName carry over, so the tagged type still
        // accepts and builds the same values.
        return new AsnUniversalType(tagClass, tagNumber, universalTag, typeName);
    }

    /** Whether this type's tags can only be explicit (a CHOICE or an open type). */
    boolean isOpen() {
        return universalTag < 0;
    }

    @Override
    ASN1Node fromObject(final Object v) {
        if (v instanceof ASN1Node) {
            return (ASN1Node) v;
        }
        // Nodes already returned above pass through unchanged; each case below converts only the
        // Java types it lists and otherwise breaks to the super call, which throws.
        switch (universalTag) {
        case ANY_TAG:
        case 16:
        case 17:
            // ANY, SEQUENCE and SET hand structure building to Asn1Builder.toNode, with the flag
            // true only for SET.
            return Asn1Builder.toNode(v, universalTag == 17);
        case 2:
            if (v instanceof BigInteger) {
                return new AsnInteger((BigInteger) v);
            }
            if (v instanceof Number) {
                // Any other Number goes through longValue, so a Double 2.7 becomes INTEGER 2.
                return new AsnInteger(((Number) v).longValue());
            }
            break;
        case 3:
            if (v instanceof byte[]) {
                // Raw bytes become a bit string with zero unused bits; a boolean array goes
                // through fromBits instead.
                return new BerBitString((byte[]) v, 0);
            }
            if (v instanceof boolean[]) {
                return BerBitString.fromBits((boolean[]) v);
            }
            break;
        case 4:
            if (v instanceof byte[]) {
                return new BerOctetString((byte[]) v);
            }
            break;
        case 5:
            // NULL has no content, so the value given is ignored.
            return new DerNull();
        case 6:
            if (v instanceof String) {
                return new ObjectIdentifier((String) v);
            }
            if (v instanceof AlgorithmId) {
                return ((AlgorithmId) v).getOid();
            }
            break;
        case 12:
        case 22:
        case 30:
            if (v instanceof String) {
                return AsnStringValue.of(universalTag, (String) v);
            }
            break;
        case 24:
        case TIME_TAG:
            if (v instanceof Date) {
                // RFC 5280: UTCTime through 2049, GeneralizedTime from 2050.
                final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime((Date) v);
                final int year = c.get(Calendar.YEAR);
                // The year is taken in UTC. For example, 2049 stays UTCTime, while 2050 and 1949
                // become GeneralizedTime; GENERALIZED_TIME is always encoded as GeneralizedTime,
                // whatever the year.
                return new AsnTime((Date) v, universalTag == 24 || year < 1950 || year > 2049);
            }
            break;
        default:
            break;
        }
        return super.fromObject(v);
    }

    @Override
    boolean accepts(final int id) {
        // ANY accepts every identifier, and TIME accepts both UTCTime (23) and GeneralizedTime
        // (24).
        return universalTag == ANY_TAG || id == universalTag || universalTag == TIME_TAG && (id == 23 || id == 24);
    }

    @Override
    ASN1Node decodeUntagged(final ASN1Primitive p) {
        // ANY wraps the primitive exactly as read; every other type converts through
        // Asn1Builder.generic.
        return universalTag == ANY_TAG ? new ASN1Certificate(p, null) : Asn1Builder.generic(p);
    }

    @Override
    ASN1Node fromBytes(final byte[] content) {
        // ANY and TIME have no tag to rebuild a TLV with, so raw content cannot be read for them.
        if (universalTag < 0) {
            throw new AsnParseException(typeName + " has no single universal tag");
        }
        return decodeUntagged(Asn1Builder.parse(Asn1Builder.tlv(universalTag, content)));
    }

    @Override
    public String toString() {
        return super.toString() + typeName;
    }
}
