package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.JSAFE_InvalidParameterException;

/** Sizes and digests of DH parameter generation with the FIPS 186 (DSA) generator. */
public final class DhParamGenHelper {
    private DhParamGenHelper() {
    }

    /** 160 bits up to a 1024-bit prime, 224 for 2048, 256 above. */
    public static int subprimeSizeFor(int primeBits) {
        // Example: 1024 gives 160, 1536 and 2048 give 224, 3072 gives 256.
        return primeBits <= 1024 ? 160 : primeBits <= 2048 ? 224 : 256;
    }

    /** The SHA digest whose output is as long as the subprime. */
    public static String digestForSubprimeSize(int subprimeBits) {
        // The digest is chosen to match the subprime length, so the same size-to-name table serves
        // both.
        return digestFor(subprimeBits);
    }

    /** "SHA1", "SHA224", "SHA256", "SHA384" or "SHA512" for a digest size in bits; else null. */
    public static String digestFor(int digestBits) {
        switch (digestBits) {
            case 160:
                return "SHA1";
            case 224: case 256: case 384: case 512:
                return "SHA" + digestBits;
            default:
                return null;
        }
    }

    /**
     * FIPS 186 sizes: a prime of 512 to 1024 bits in steps of 64 with a 160-bit subprime, or
     * 2048/224, 2048/256, 3072/256; the digest must be at least as long as the subprime.
     */
    public static void checkSizes(int primeBits, int subprimeBits, String digest)
            throws JSAFE_InvalidParameterException {
        // Example: 768/160 passes because 768 % 64 == 0, while 1000/160 and 2048/160 fail.
        boolean ok = primeBits >= 512 && primeBits <= 1024 ? primeBits % 64 == 0 && subprimeBits == 160
                : primeBits == 2048 && (subprimeBits == 224 || subprimeBits == 256)
                        || primeBits == 3072 && subprimeBits == 256;
        // The name must be "SHA1" or "SHA" plus a bit count, so "SHA256" gives 256. A null digest
        // gives 0 and fails every size.
        int digestBits = digest == null ? 0 : digest.equals("SHA1") ? 160 : Integer.parseInt(digest.substring(3));
        if (!ok || digestBits < subprimeBits) {
            throw new JSAFE_InvalidParameterException("Invalid DH parameter sizes: prime " + primeBits
                    + ", subprime " + subprimeBits + ", digest " + digest);
        }
    }
}
