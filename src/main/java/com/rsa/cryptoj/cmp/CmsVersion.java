package com.rsa.cryptoj.cmp;

/**
 * The CMSVersion values of RFC 5652 that the recipient infos write.
 */
enum CmsVersion {
    /**
     * Encode with getValue(), not ordinal(): V2 has ordinal 1 and V3 has ordinal 2.
     */
    V0(0), V2(2), V3(3);

    private final int value;

    CmsVersion(final int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
