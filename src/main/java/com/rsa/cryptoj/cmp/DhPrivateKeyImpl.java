/*
 * Presents a Diffie-Hellman private key held by a crypto module as a JCE DHPrivateKey, converting
 * the module's values to BigInteger and its domain parameters to a DHParameterSpec on every call.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

class DhPrivateKeyImpl extends NativePrivateKeyHolder implements DHPrivateKey {
    DhPrivateKeyImpl(PrivateKey key, CryptoModule device) {
        super(key, device);
    }

    public String getAlgorithm() {
        return "DiffieHellman";
    }

    public byte[] getEncoded() {
        return KeyDecoder.encode((com.rsa.crypto.DHPrivateKey) key);
    }

    public BigInteger getX() {
        // The octet string is read as an unsigned big-endian magnitude, so bytes 0x80 0x01 give
        // 32769, not a negative number.
        return new BigInteger(1, ((com.rsa.crypto.DHPrivateKey) key).getX().toOctetString());
    }

    public DHParameterSpec getParams() {
        PQGParams params = ((com.rsa.crypto.DHPrivateKey) key).getParams();

        // Only DHParams carrying a subgroup order Q use the conversion that keeps Q; anything else
        // takes the plain conversion below.
        if (params instanceof DHParams) {
            if (((DHParams) params).getQ() != null) {
                return (DHParameterSpec) (Object) DhSpecs.toDhParameterSpecWithQ(params);
            }
        }

        return DhSpecs.toDhParameterSpec(params);
    }
}
