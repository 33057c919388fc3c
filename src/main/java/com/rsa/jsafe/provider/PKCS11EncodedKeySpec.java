package com.rsa.jsafe.provider;

import java.security.spec.EncodedKeySpec;

/** The encoding of a PKCS#11 key (format "PKCS11Key": its manufacturer ID and key ID). */
public class PKCS11EncodedKeySpec extends EncodedKeySpec {

    public PKCS11EncodedKeySpec(byte[] encoded) {
        super(encoded);
    }

    @Override
    public String getFormat() {
        return "PKCS11Key";
    }
}
