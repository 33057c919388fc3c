/*
 * Keeps a UTCTime or GeneralizedTime together with the Date it stands for. It is built either from
 * a Date, with the form picked by the caller, or from a decoded primitive. Dates are copied in and
 * out, so callers never share the stored instance.
 */
package com.rsa.cryptoj.cmp;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

/**
 * A UTCTime or GeneralizedTime value.
 */
public class AsnTime extends ASN1Node {

    private final ASN1Primitive time;
    private final Date date;

    AsnTime(final Date date, final boolean generalized) {
        // java.util.Date is mutable, so a copy keeps later changes by the caller out of this
        // value.
        this.date = new Date(date.getTime());
        this.time = generalized ? new DERGeneralizedTime(date) : new DERUTCTime(date);
    }

    /** A decoded UTCTime or GeneralizedTime. */
    AsnTime(final ASN1Primitive time) {
        this.time = time;
        try {
            // The adjusted date of a UTCTime applies the two-digit year window, so year 49 reads
            // as 2049 and 50 as 1950; any primitive that is not a UTCTime is taken to be a
            // GeneralizedTime.
            this.date = time instanceof ASN1UTCTime ? ((ASN1UTCTime) time).getAdjustedDate()
                    : ((ASN1GeneralizedTime) time).getDate();
        } catch (ParseException e) {
            throw new AsnParseException("Invalid time: " + time, e);
        }
    }

    @Override
    ASN1Primitive value() {
        return time;
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
