package com.rsa.cryptoj.cmp;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * The extensions of a certificate, CRL or OCSP structure, by dotted OID. The second constructor
 * argument sizes the table for the number of extensions expected.
 */
public final class ExtensionParser {

    /** Extensions this library interprets: the five read by TbsCertificate and those DefaultPathValidator processes. */
    static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList("2.5.29.15", "2.5.29.17",
            "2.5.29.18", "2.5.29.19", "2.5.29.37", "2.5.29.30", "2.5.29.32", "2.5.29.33", "2.5.29.36",
            "2.5.29.54"));

    private final Map<String, Extension> extensions;

    public ExtensionParser(final ASN1Node node, final int expected) {
        // Entries keep encoding order, and expected is only the initial capacity.
        extensions = new LinkedHashMap<>(expected);
        try {
            // Malformed encodings surface from getInstance as IllegalArgumentException and are
            // rethrown as AsnParseException.
            final Extensions exts = Extensions.getInstance(node.getEncoded());
            for (final ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                extensions.put(oid.getId(), exts.getExtension(oid));
            }
        } catch (IllegalArgumentException e) {
            throw new AsnParseException("Invalid extensions: " + e.getMessage(), e);
        }
    }

    /** The contents of the extension's extnValue, or null when absent. */
    public byte[] getExtension(final String oid) {
        final Extension e = extensions.get(oid);
        // Gives the contents without the OCTET STRING tag and length, unlike getValue.
        return e == null ? null : e.getExtnValue().getOctets();
    }

    /** The DER OCTET STRING extnValue, as X509Extension.getExtensionValue returns it, or null. */
    public byte[] getValue(final String oid) {
        final Extension e = extensions.get(oid);
        try {
            return e == null ? null : e.getExtnValue().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw new AsnParseException(ex.getMessage(), ex);
        }
    }

    public Set<String> getCriticalOids() {
        return oids(true);
    }

    public Set<String> getNonCriticalOids() {
        return oids(false);
    }

    public boolean hasUnsupportedCritical() {
        // Only critical extensions count, so unknown non-critical ones never fail this. No
        // critical extensions gives false.
        return !SUPPORTED.containsAll(oids(true));
    }

    private Set<String> oids(final boolean critical) {
        // Each call returns a new unordered set, wrapped so that callers cannot change it.
        final Set<String> out = new HashSet<>();
        for (final Map.Entry<String, Extension> e : extensions.entrySet()) {
            if (e.getValue().isCritical() == critical) {
                out.add(e.getKey());
            }
        }
        return Collections.unmodifiableSet(out);
    }
}
