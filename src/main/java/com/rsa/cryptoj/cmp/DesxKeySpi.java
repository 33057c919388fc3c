/*
 * Adapts KeySpiBase to 24-byte DESX keys. The base decodes specs, then this class trims or rejects
 * the result, and it exports keys only as SecretKeySpec.
 */
package com.rsa.cryptoj.cmp;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesxKeySpi extends KeySpiBase {
    public DesxKeySpi(FipsContext context, List<DeviceType> deviceTypes) {
        super("DESX", context, deviceTypes, null);
    }

    @Override
    protected byte[] decodeKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
        byte[] key = super.decodeKeySpec(keySpec);
        // Short material cannot be padded, so anything under 24 bytes fails.
        if (key.length < 24) {
            throw new InvalidKeySpecException("Incorrect DESX key length.");
        }
        // Longer material keeps only its first 24 bytes: a 32-byte input loses its last 8.
        if (key.length > 24) {
            byte[] truncated = new byte[24];
            System.arraycopy(key, 0, truncated, 0, truncated.length);
            key = truncated;
        }

        return key;
    }

    @Override
    protected KeySpec toKeySpec(SecretKey key,
                                Class desiredClass) throws InvalidKeySpecException {
        if (desiredClass != SecretKeySpec.class) {
            return null;
        }

        byte[] keyBytes = key.getEncoded();
        if (keyBytes.length < 24) {
            throw new InvalidKeySpecException("Key material is shorter than 24 bytes.");
        }

        // Offset 0 and length 24 copy bytes 0 to 23, so the export matches the trimmed form that
        // decodeKeySpec produces.
        return new SecretKeySpec(keyBytes, 0, 24, "DESX");
    }

    @Override
    protected void validateKey(final byte[] keyBytes) throws InvalidKeyException {
        // Only a lower bound applies here, so a 32-byte raw key passes.
        if (keyBytes.length < 24) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }
}
