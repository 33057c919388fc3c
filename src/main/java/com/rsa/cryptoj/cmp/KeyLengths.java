package com.rsa.cryptoj.cmp;

/** Minimum, maximum and default key lengths in bits, by JSAFE algorithm name. */
public final class KeyLengths {
    // name, minimum, maximum, default; names with fixed sizes list them after the default
    private static final Object[][] TABLE = {
        {"AES", 128, 256, 128, 192}, {"DES", 64, 64, 64}, {"3DES_EDE", 128, 192, 192}, {"DESX", 192, 192, 192},
        {"RC2", 8, 1024, 128, null}, {"RC4", 8, 2048, 128, null}, {"RC5", 0, 2040, 128, null},
        {"HMAC", 8, 4096, 256, null}, {"ChaCha20", 256, 256, 256}, {"PBE", 0, Integer.MAX_VALUE, 0, null},
        {"TLS10", 8, Integer.MAX_VALUE, 384, null}, {"TLS12", 8, Integer.MAX_VALUE, 384, null},
        {"RSA", 512, 16384, 2048, null}, {"DSA", 512, 4096, 2048, null}, {"DH", 512, 8192, 2048, null},
        {"EC", 160, 571, 256, null}};

    private KeyLengths() {
    }

    /**
     * Unknown names throw IllegalArgumentException; the name lookup is case-sensitive.
     */
    public static int minimum(String algorithm) {
        return (Integer) row(algorithm)[1];
    }

    public static int maximum(String algorithm) {
        return (Integer) row(algorithm)[2];
    }

    public static int defaultLength(String algorithm) {
        return (Integer) row(algorithm)[3];
    }

    static boolean isKnown(String algorithm) {
        return find(algorithm) != null;
    }

    /**
     * Whether bits is a valid length: any value in range for variable-length algorithms (a null
     * last entry), otherwise the minimum, the maximum or one of the listed sizes.
     */
    static boolean isValid(String algorithm, int bits) {
        Object[] r = row(algorithm);
        // The range is checked first, so variable-length rows still keep their bounds.
        if (bits < (Integer) r[1] || bits > (Integer) r[2]) {
            return false;
        }
        // The loop starts at index 1, so the minimum, maximum and default count as valid sizes,
        // and a null entry accepts any value in range. AES: 192 is valid, 160 is not.
        for (int i = 1; i < r.length; i++) {
            if (r[i] == null || bits == (Integer) r[i]) {
                return true;
            }
        }
        return false;
    }

    private static Object[] row(String algorithm) {
        Object[] r = find(algorithm);
        if (r == null) {
            throw new IllegalArgumentException("Unknown key algorithm: " + algorithm);
        }
        return r;
    }

    private static Object[] find(String algorithm) {
        for (Object[] r : TABLE) {
            if (r[0].equals(algorithm)) {
                return r;
            }
        }
        return null;
    }
}
