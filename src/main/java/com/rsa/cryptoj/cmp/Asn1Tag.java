package com.rsa.cryptoj.cmp;

/**
 * An ASN.1 tag: class (0 universal .. 3 private), number, and whether it wraps the value (explicit).
 */
public class Asn1Tag {

    /** The universal tag of NULL. */
    public static final Asn1Tag NULL_TAG = new Asn1Tag(0, 5, false);

    final int tagClass;
    final int number;
    final boolean explicit;

    Asn1Tag(final int tagClass, final int number, final boolean explicit) {
        this.tagClass = tagClass;
        this.number = number;
        this.explicit = explicit;
    }

    /** The class and number combined as {@link Asn1Builder#combineTag} does. */
    public int getId() {
        return Asn1Builder.combineTag(tagClass, number);
    }

    public int getNumber() {
        return number;
    }

    Asn1Tag withMode(final boolean explicitMode) {
        // Returns this tag when the mode already matches, so no copy is made.
        return explicitMode == explicit ? this : new Asn1Tag(tagClass, number, explicitMode);
    }

    /** Tags are equal when class and number are; the tagging mode is not compared. */
    @Override
    public boolean equals(final Object obj) {
        // Explicit and implicit forms of [n] compare equal, so a lookup by context tag matches
        // either.
        return obj instanceof Asn1Tag && ((Asn1Tag) obj).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public String toString() {
        // Context-specific tags print with no class word, e.g. [0]; others print e.g. [APPLICATION
        // 3].
        return "[" + (tagClass == 2 ? "" : tagClass == 0 ? "UNIVERSAL " : tagClass == 1 ? "APPLICATION " : "PRIVATE ")
                + number + "]";
    }
}
