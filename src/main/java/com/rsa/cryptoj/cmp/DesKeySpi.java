/*
 * Adapts KeySpiBase to single DES keys: it reads DESKeySpec input, converts keys back to
 * DESKeySpec, and accepts only 8-byte raw keys. No expected module is passed to the base.
 */
package com.rsa.cryptoj.cmp;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

public class DesKeySpi extends KeySpiBase {
    public DesKeySpi(final FipsContext context,
                     final List<DeviceType> deviceTypes) {
        super("DES", context, deviceTypes, null);
    }

    @Override
    protected byte[] decodeKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof javax.crypto.spec.DESKeySpec) {
            // DESKeySpec keeps only the first 8 bytes of the array it was built from, so this
            // returns 8 bytes.
            return ((javax.crypto.spec.DESKeySpec) keySpec).getKey();
        }

        return super.decodeKeySpec(keySpec);
    }

    @Override
    protected KeySpec toKeySpec(SecretKey key,
                                Class desiredClass) throws InvalidKeySpecException {
        if (desiredClass != javax.crypto.spec.DESKeySpec.class) {
            // Null means this class offers no conversion to any other spec type.
            return null;
        }

        try {
            return new javax.crypto.spec.DESKeySpec(key.getEncoded());
        } catch (InvalidKeyException e) {
            // DESKeySpec rejects material under 8 bytes with InvalidKeyException, which is
            // rewrapped as the spec exception this method declares.
            throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
        }
    }

    @Override
    protected void validateKey(final byte[] keyBytes) throws InvalidKeyException {
        // Exactly 8 bytes are required, so a 16-byte array fails even though its first 8 bytes
        // would form a key.
        if (keyBytes.length != 8) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }
}
