package com.rsa.cryptoj.cmp;

import java.util.Map;

/** Key sizes of the key-wrap algorithms. */
final class AlgorithmKeySizes {

    /**
     * KW and KWP variants of one AES size share a key size. RC2_WRAP counts as 128 bits.
     */
    private static final Map<AlgorithmId, Integer> BITS = Map.of(AlgorithmId.AES128_KW, 128,
            AlgorithmId.AES192_KW, 192, AlgorithmId.AES256_KW, 256, AlgorithmId.AES128_KWP, 128,
            AlgorithmId.AES192_KWP, 192, AlgorithmId.AES256_KWP, 256, AlgorithmId.RC2_WRAP, 128,
            AlgorithmId.DES_EDE3_WRAP, 192);

    private AlgorithmKeySizes() {
    }

    /** The size in bits of the key a wrap algorithm uses, or 0 for another identifier. */
    static int getKeyBits(final AlgorithmId wrap) {
        // The 0 default never equals sizeBytes * 8 for a positive size.
        return BITS.getOrDefault(wrap, 0);
    }
}
