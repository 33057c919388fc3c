package com.rsa.cryptoj.cmp;

/**
 * A context-specific tag [n], as handed out by {@link Asn1Builder#contextTag(int)}.
 */
public final class Asn1ContextTag extends Asn1Tag {

    Asn1ContextTag(final int number) {
        // Class 2 is context-specific; such tags start out explicit.
        super(2, number, true);
    }
}
