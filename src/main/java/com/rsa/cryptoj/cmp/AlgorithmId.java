/*
 * Registers known object identifiers and their optional module names, and looks them up either
 * way. Every constant, and every entry of the static table, goes through add. add puts the
 * instance in the OID map and, when it has a name, in the name map under the key() normalised
 * form. The first registration of a repeated name wins. forOid returns the registered instance,
 * and forName normalises its argument the same way first. Instances compare by OID alone, so ==
 * works only for registered OIDs.
 */
package com.rsa.cryptoj.cmp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An object identifier the library knows, with the module's name for it; one shared instance per
 * registered OID, so constants can be compared with ==.
 */
public final class AlgorithmId {

    /**
     * Declared before the constants because static initialisers run in textual order; add, called
     * from the constant initialisers, would otherwise find the map null. It is written only during
     * class initialisation and only read after that.
     */
    private static final Map<String, AlgorithmId> BY_OID = new HashMap<>();
    /**
     * Holds only named entries, keyed by key(name); nameless identifiers can be found only by OID.
     */
    private static final Map<String, AlgorithmId> BY_NAME = new HashMap<>();

    // Digests, under the module's names.
    public static final AlgorithmId SHA1 = add("1.3.14.3.2.26", "SHA1");
    static final AlgorithmId SHA512 = add("2.16.840.1.101.3.4.2.3", "SHA512");

    // Key algorithms (registered before the schemes, so these answer to "RSA", "EC" and "DH").
    static final AlgorithmId RSA = add("1.2.840.113549.1.1.1", "RSA");
    static final AlgorithmId EC = add("1.2.840.10045.2.1", "EC");
    static final AlgorithmId DH = add("1.2.840.10046.2.1", "DH");

    /**
     * The name is a cipher transformation; forName of that transformation looks up the key
     * "RSAECBOAEPSHA1ANDMGF1PADDING".
     */
    public static final AlgorithmId RSAES_OAEP = add("1.2.840.113549.1.1.7", "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
    public static final AlgorithmId RSASSA_PSS = add("1.2.840.113549.1.1.10", "SHA1withRSAandMGF1");
    /**
     * A null name keeps the entry out of the name map.
     */
    public static final AlgorithmId RSA_KEM = add("1.2.840.113549.1.9.16.3.14", null);
    public static final AlgorithmId RSA_KEM_KDF = add("1.3.133.16.840.9.44.1.2", null);

    // CMS key agreement schemes (RFC 5753, RFC 3370); schemes 1 to 5 use SHA-1, -224, -256, -384, -512 in the KDF.
    public static final AlgorithmId ECDH_SCHEME_1 = add("1.3.133.16.840.63.0.2", "ECDH");
    /**
     * All five schemes share the name "ECDH", so forName("ECDH") gives ECDH_SCHEME_1; the later
     * schemes are reached only through their constants or forOid.
     */
    public static final AlgorithmId ECDH_SCHEME_2 = add("1.3.132.1.11.0", "ECDH");
    public static final AlgorithmId ECDH_SCHEME_3 = add("1.3.132.1.11.1", "ECDH");
    public static final AlgorithmId ECDH_SCHEME_4 = add("1.3.132.1.11.2", "ECDH");
    public static final AlgorithmId ECDH_SCHEME_5 = add("1.3.132.1.11.3", "ECDH");
    public static final AlgorithmId ECDHC_SCHEME_1 = add("1.3.133.16.840.63.0.3", "ECDHC");
    /**
     * The same holds for "ECDHC": only ECDHC_SCHEME_1 answers to the name.
     */
    public static final AlgorithmId ECDHC_SCHEME_2 = add("1.3.132.1.14.0", "ECDHC");
    public static final AlgorithmId ECDHC_SCHEME_3 = add("1.3.132.1.14.1", "ECDHC");
    public static final AlgorithmId ECDHC_SCHEME_4 = add("1.3.132.1.14.2", "ECDHC");
    public static final AlgorithmId ECDHC_SCHEME_5 = add("1.3.132.1.14.3", "ECDHC");
    /**
     * "DH" already belongs to the key algorithm registered above, so putIfAbsent leaves
     * forName("DH") on that one.
     */
    public static final AlgorithmId DH_SCHEME_1 = add("1.2.840.113549.1.9.16.3.5", "DH");
    public static final AlgorithmId DH_SCHEME_2 = add("1.2.840.113549.1.9.16.3.10", "DH");

    // Key wraps: the name is the cipher family the wrapping key belongs to.
    public static final AlgorithmId AES128_KW = add("2.16.840.1.101.3.4.1.5", "AES");
    /**
     * Only AES128_KW, the first entry, answers to forName("AES").
     */
    public static final AlgorithmId AES192_KW = add("2.16.840.1.101.3.4.1.25", "AES");
    public static final AlgorithmId AES256_KW = add("2.16.840.1.101.3.4.1.45", "AES");
    public static final AlgorithmId AES128_KWP = add("2.16.840.1.101.3.4.1.8", "AES");
    public static final AlgorithmId AES192_KWP = add("2.16.840.1.101.3.4.1.28", "AES");
    public static final AlgorithmId AES256_KWP = add("2.16.840.1.101.3.4.1.48", "AES");
    public static final AlgorithmId RC2_WRAP = add("1.2.840.113549.1.9.16.3.7", "RC2");
    public static final AlgorithmId DES_EDE3_WRAP = add("1.2.840.113549.1.9.16.3.6", "DESede");

    // PKCS #7 content types, PKCS #12 bags, attributes and PBE schemes.
    public static final AlgorithmId DATA = add("1.2.840.113549.1.7.1", null);
    public static final AlgorithmId ID_SIGNED_DATA = add("1.2.840.113549.1.7.2", null);
    public static final AlgorithmId ENCRYPTED_DATA = add("1.2.840.113549.1.7.6", null);
    public static final AlgorithmId KEY_BAG = add("1.2.840.113549.1.12.10.1.1", null);
    public static final AlgorithmId PKCS8_SHROUDED_KEY_BAG = add("1.2.840.113549.1.12.10.1.2", null);
    public static final AlgorithmId CERT_BAG = add("1.2.840.113549.1.12.10.1.3", null);
    public static final AlgorithmId SAFE_CONTENTS_BAG = add("1.2.840.113549.1.12.10.1.6", null);
    public static final AlgorithmId FRIENDLY_NAME = add("1.2.840.113549.1.9.20", null);
    public static final AlgorithmId LOCAL_KEY_ID = add("1.2.840.113549.1.9.21", null);
    public static final AlgorithmId X509_CERTIFICATE = add("1.2.840.113549.1.9.22.1", null);
    public static final AlgorithmId PBES2 = add("1.2.840.113549.1.5.13", null);
    public static final AlgorithmId PKCS12_PBE = add("1.2.840.113549.1.12.1.3", null);

    // CMP password-based MAC (RFC 4211): SHA-1 one-way function and HMAC-SHA1.
    public static final AlgorithmId PASSWORD_BASED_MAC = add("1.2.840.113533.7.66.13", null);
    /**
     * This is an alias, not a new registration: the same instance as SHA1, found under SHA1's OID
     * and name.
     */
    public static final AlgorithmId PBM_OWF = SHA1;
    public static final AlgorithmId PBM_MAC = add("1.3.6.1.5.5.8.1.2", null);

    // Named curves (FIPS 186).
    public static final AlgorithmId CURVE_P192 = add("1.2.840.10045.3.1.1", null);
    public static final AlgorithmId CURVE_P224 = add("1.3.132.0.33", null);
    public static final AlgorithmId CURVE_P256 = add("1.2.840.10045.3.1.7", null);
    public static final AlgorithmId CURVE_P384 = add("1.3.132.0.34", null);
    public static final AlgorithmId CURVE_P521 = add("1.3.132.0.35", null);
    public static final AlgorithmId CURVE_B163 = add("1.3.132.0.15", null);
    public static final AlgorithmId CURVE_B233 = add("1.3.132.0.27", null);
    public static final AlgorithmId CURVE_B283 = add("1.3.132.0.17", null);
    public static final AlgorithmId CURVE_B409 = add("1.3.132.0.37", null);
    public static final AlgorithmId CURVE_B571 = add("1.3.132.0.39", null);
    public static final AlgorithmId CURVE_K163 = add("1.3.132.0.1", null);
    public static final AlgorithmId CURVE_K233 = add("1.3.132.0.26", null);
    public static final AlgorithmId CURVE_K283 = add("1.3.132.0.16", null);
    public static final AlgorithmId CURVE_K409 = add("1.3.132.0.36", null);
    public static final AlgorithmId CURVE_K571 = add("1.3.132.0.38", null);

    // OCSP (RFC 6960) and certificate extensions (RFC 5280).
    public static final AlgorithmId OCSP_ACCESS_METHOD = add("1.3.6.1.5.5.7.48.1", null);
    public static final AlgorithmId BASIC_RESPONSE = add("1.3.6.1.5.5.7.48.1.1", null);
    public static final AlgorithmId NONCE_OID = add("1.3.6.1.5.5.7.48.1.2", null);
    public static final AlgorithmId ACCEPTABLE_RESPONSES_EXTENSION = add("1.3.6.1.5.5.7.48.1.4", null);
    public static final AlgorithmId OCSP_NOCHECK = add("1.3.6.1.5.5.7.48.1.5", null);
    public static final AlgorithmId OCSP_SIGNING_EKU = add("1.3.6.1.5.5.7.3.9", null);
    public static final AlgorithmId AIA_EXTENSION = add("1.3.6.1.5.5.7.1.1", null);
    public static final AlgorithmId ANY_POLICY = add("2.5.29.32.0", null);
    public static final AlgorithmId PRIV_EXTENSION_OID = add("2.5.29.16", null);
    public static final AlgorithmId DIRECT_EXTENSION_OID = add("2.5.29.9", null);

    static {
        // Runs after every field initialiser above, so its names lose to earlier ones; "DH" here
        // adds only an OID entry. "SHA512-224" becomes the key "SHA512224", which is distinct from
        // "SHA512".
        for (final String s : new String[] {"1.2.840.113549.2.5 MD5", "2.16.840.1.101.3.4.2.4 SHA224",
                "2.16.840.1.101.3.4.2.1 SHA256", "2.16.840.1.101.3.4.2.2 SHA384", "2.16.840.1.101.3.4.2.5 SHA512-224",
                "2.16.840.1.101.3.4.2.6 SHA512-256", "1.2.840.10040.4.1 DSA", "1.2.840.113549.1.3.1 DH",
                "1.2.840.113549.1.1.4 MD5withRSA", "1.2.840.113549.1.1.5 SHA1withRSA",
                "1.2.840.113549.1.1.14 SHA224withRSA", "1.2.840.113549.1.1.11 SHA256withRSA",
                "1.2.840.113549.1.1.12 SHA384withRSA", "1.2.840.113549.1.1.13 SHA512withRSA",
                "1.2.840.113549.1.1.15 SHA512-224withRSA", "1.2.840.113549.1.1.16 SHA512-256withRSA",
                "1.2.840.10045.4.1 SHA1withECDSA", "1.2.840.10045.4.3.1 SHA224withECDSA",
                "1.2.840.10045.4.3.2 SHA256withECDSA", "1.2.840.10045.4.3.3 SHA384withECDSA",
                "1.2.840.10045.4.3.4 SHA512withECDSA", "1.2.840.10040.4.3 SHA1withDSA",
                "2.16.840.1.101.3.4.3.1 SHA224withDSA", "2.16.840.1.101.3.4.3.2 SHA256withDSA"}) {
            // No name in the table contains a space, so the first space divides the OID from the
            // name.
            final int sp = s.indexOf(' ');
            add(s.substring(0, sp), s.substring(sp + 1));
        }
    }

    private final String oid;
    /**
     * Null for identifiers registered without a name, and for those made by forOid for unknown
     * OIDs.
     */
    final String name;

    private AlgorithmId(final String oid, final String name) {
        this.oid = oid;
        this.name = name;
    }

    /**
     * Uses putIfAbsent on both maps, so a repeated OID or name keeps its first instance while the
     * caller still gets the new one.
     */
    private static AlgorithmId add(final String oid, final String name) {
        final AlgorithmId id = new AlgorithmId(oid, name);
        BY_OID.putIfAbsent(oid, id);
        if (name != null) {
            BY_NAME.putIfAbsent(key(name), id);
        }
        return id;
    }

    /** The lookup key of a name: "SHA-256", "SHA256" and "sha256" are one; "SHA256withRSA" is "SHA256/RSA". */
    private static String key(final String name) {
        // Upper-cases the name, deletes every "WITH", then deletes '-', '/', '_' and spaces; for
        // example, "SHA256withRSA" becomes "SHA256WITHRSA" and then "SHA256RSA", the same key as
        // "SHA-256/RSA".
        return name.toUpperCase(Locale.ENGLISH).replace("WITH", "").replaceAll("[-/_ ]", "");
    }

    /** The shared instance for a dotted OID; an unregistered OID gets a new, nameless one. */
    static AlgorithmId forOid(final String oid) {
        final AlgorithmId id = BY_OID.get(oid);
        // Each call for an unknown OID makes a new instance; two such calls return different
        // objects that are still equal.
        return id != null ? id : new AlgorithmId(oid, null);
    }

    /** The registered identifier of a name, or null. */
    public static AlgorithmId forName(final String name) {
        // A name that is registered nowhere, or one that loses out to an earlier registration
        // under the same key, returns the first registrant or null, never a new instance.
        return name == null ? null : BY_NAME.get(key(name));
    }

    public ObjectIdentifier getOid() {
        // Builds a new ObjectIdentifier on every call.
        return new ObjectIdentifier(oid);
    }

    public ObjectIdentifier toAsn1() {
        return getOid();
    }

    @Override
    public boolean equals(final Object obj) {
        // The name is ignored, which matches hashCode, so two instances for one OID are
        // interchangeable as map keys.
        return obj instanceof AlgorithmId && oid.equals(((AlgorithmId) obj).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    /** The dotted OID. */
    @Override
    public String toString() {
        // AlgorithmFactory relies on this dotted form when it tests for the PKCS #1 arc
        // "1.2.840.113549.1.1.".
        return oid;
    }
}
