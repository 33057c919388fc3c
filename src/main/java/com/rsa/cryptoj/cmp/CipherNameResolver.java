package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Maps JSAFE and other common algorithm names to the names the crypto module uses. */
public final class CipherNameResolver {
    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String> KEY_NAMES = new HashMap<>();

    static {
        String[][] names = {{"DIFFIEHELLMAN", "DH"}, {"DH", "DH"}, {"X942DH", "X942DH"}, {"ECDH", "ECDH"},
            {"ECDHC", "ECDHC"}, {"RSA", "RSA"}, {"DSA", "DSA"}, {"EC", "EC"}, {"ECDSA", "EC"},
            {"3DES_EDE", "DESede"}, {"DESEDE", "DESede"}, {"AES", "AES"}, {"DES", "DES"}, {"DESX", "DESX"},
            {"RC2", "RC2"}, {"RC4", "RC4"}, {"RC5", "RC5"}, {"KDFTLS10", "TLS10"}, {"KDFTLS12", "TLS12"}};
        for (String[] n : names) {
            NAMES.put(n[0], n[1]);
        }
        String[][] keys = {{"EC", "EC"}, {"ECDH", "EC"}, {"ECDHC", "EC"}, {"ECDSA", "EC"}, {"DH", "DH"},
            {"X942DH", "DH"}, {"DIFFIEHELLMAN", "DH"}, {"RSA", "RSA"}, {"DSA", "DSA"}};
        for (String[] n : keys) {
            KEY_NAMES.put(n[0], n[1]);
        }
    }

    private CipherNameResolver() {
    }

    /** The module's name for an algorithm; unknown names are returned as given, null as null. */
    public static String resolve(String name) {
        // Locale.ROOT keeps the upper-casing independent of the default locale. "DiffieHellman"
        // resolves to "DH".
        String r = name == null ? null : NAMES.get(name.toUpperCase(Locale.ROOT));
        return r == null ? name : r;
    }

    /** The key algorithm ("RSA", "DSA", "DH" or "EC") used by an algorithm. */
    public static String resolveKeyName(String name) {
        // Unlike resolve, a null name throws NullPointerException here. Unknown names come back
        // unchanged.
        String r = KEY_NAMES.get(name.toUpperCase(Locale.ROOT));
        return r == null ? name : r;
    }

    /** The module's KDF name for a JSAFE KDF name such as "KDFTLS12". */
    public static String resolveAlgorithmName(String name) throws JSAFE_UnimplementedException {
        String r = resolve(name);
        // resolve returns unknown names as given, so a name that already begins with "TLS" also
        // passes. The check is case-sensitive.
        if (!r.startsWith("TLS")) {
            throw new JSAFE_UnimplementedException("Algorithm not supported: " + name);
        }
        return r;
    }

    /** The module's digest name for a variant such as "SHA-256": no hyphen, upper case. */
    public static String resolveVariantName(String name) {
        return name.toUpperCase(Locale.ROOT).replace("-", "");
    }

    /**
     * The module's password-based cipher for an encrypted PEM's DEK-Info cipher ("DES-CBC",
     * "DES-EDE3-CBC"): OpenSSL's key derivation (MD5, one iteration) over the salt in params.
     */
    public static String resolve(String[] pemCipher, AlgInputParams params) throws JSAFE_UnimplementedException {
        // The fields are rejoined with "/", so only a one-element array naming the whole cipher,
        // such as {"DES-EDE3-CBC"}, can match.
        String name = String.join("/", pemCipher).toUpperCase(Locale.ROOT);
        String cipher = name.equals("DES-CBC") ? "DES" : name.equals("DES-EDE3-CBC") ? "DESede" : null;
        if (cipher == null) {
            throw new JSAFE_UnimplementedException("Unsupported PEM cipher: " + name);
        }
        // This writes into the caller's params as a side effect, replacing any iteration count
        // already set there.
        params.set("iterCount", 1);
        return "PBE/OpenSSL/MD5/" + cipher + "/CBC/PKCS5Pad";
    }
}
