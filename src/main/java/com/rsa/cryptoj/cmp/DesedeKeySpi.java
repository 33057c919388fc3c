/*
 * Adapts KeySpiBase to triple-DES keys. It decodes a DESedeKeySpec or a SecretKeySpec named
 * DESede, exports keys as DESedeKeySpec, and checks raw key lengths.
 */
package com.rsa.cryptoj.cmp;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DesedeKeySpi extends KeySpiBase {
    public DesedeKeySpi(final FipsContext context,
                        final List<DeviceType> deviceTypes) {
        super("DESede", context, deviceTypes, null);
    }

    @Override
    protected byte[] decodeKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof javax.crypto.spec.DESedeKeySpec) {
            // DESedeKeySpec keeps the first 24 bytes of its input.
            return ((javax.crypto.spec.DESedeKeySpec) keySpec).getKey();
        }
        if (keySpec instanceof SecretKeySpec
                && ((SecretKeySpec) keySpec).getAlgorithm().equals("DESede")) {
            byte[] key = ((SecretKeySpec) keySpec).getEncoded();
            // Only 8, 16 or 24 bytes are returned; a 32-byte SecretKeySpec is rejected, not
            // truncated.
            if (key.length == 8 ||
                    key.length == 16 ||
                    key.length == 24) {
                return key;
            }
        }

        // Unlike DesKeySpi, this method never hands the spec to the base class, so anything
        // unmatched fails here.
        throw new InvalidKeySpecException("The specified key is invalid.");
    }

    @Override
    protected KeySpec toKeySpec(SecretKey key, Class desiredClass)
            throws InvalidKeySpecException {
        if (desiredClass != javax.crypto.spec.DESedeKeySpec.class) {
            return null;
        }

        try {
            return new javax.crypto.spec.DESedeKeySpec(key.getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
        }
    }

    @Override
    protected void validateKey(final byte[] keyBytes) throws InvalidKeyException {
        // Raw keys must be 16 or 24 bytes; any other length, including 8, is rejected.
        if (keyBytes.length != 24 &&
                keyBytes.length != 16) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }
}
