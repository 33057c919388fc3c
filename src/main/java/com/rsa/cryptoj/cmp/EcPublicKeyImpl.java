/*
 * Presents an elliptic-curve public key held by a crypto module as a JCE ECPublicKey, turning the
 * module's public point into a java.security.spec.ECPoint and its curve parameters into an
 * ECParameterSpec. The nested PKCS#11 subclass adds key-ID lookup and device deletion; the factory
 * selects it for PKCS#11 modules or Pkcs11PublicKey instances.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class EcPublicKeyImpl extends NativePublicKeyHolder implements ECPublicKey
{
    public EcPublicKeyImpl(PublicKey key, CryptoModule device)
    {
        super(key, device);
    }

    public java.security.spec.ECPoint getW() {
        // Fully qualified names keep the module's ECPoint apart from the imported JCE ECPoint
        // built below.
        com.rsa.crypto.ECPoint point = ((com.rsa.crypto.ECPublicKey) this.key).getPublicPoint();

        // A key with no public point yields null rather than an exception, so callers of getW must
        // handle null.
        if (point == null) {
            return null;
        }

        // Each coordinate is read as unsigned big-endian, so X bytes 0x01 0x00 give 256 and a
        // leading 0xFF byte still gives a positive value.
        BigInteger x = new BigInteger(1, point.getX());
        BigInteger y = new BigInteger(1, point.getY());
        return new ECPoint(x, y);
    }


    public ECParameterSpec getParams()
    {
        return DhSpecs.toEcParameterSpec(((com.rsa.crypto.ECPublicKey) this.key).getParams());
    }

    public byte[] getEncoded()
    {
        // The single-argument encode is used here, unlike the private key, which passes the EC
        // name.
        return KeyDecoder.encode((com.rsa.crypto.ECPublicKey) this.key);
    }

    static final class EcPkcs11PublicKey extends EcPublicKeyImpl implements PKCS11Key
    {
        public EcPkcs11PublicKey(PublicKey key, CryptoModule device) {
            super(key, device);
        }

        public byte[] getManufacturerId() {
            return ((com.rsa.crypto.ncm.key.j) this.key).getManufacturerID();
        }

        public byte[] getKeyId() throws SecurityException {
            com.rsa.crypto.ncm.key.j nativeKey = (com.rsa.crypto.ncm.key.j) this.key;
            try {
                // The device's raw key ID is combined with the public-key class and the EC key
                // type.
                return KeyAttributes.formatKeyId(nativeKey.getKeyID(), KeyAttributes.publicKeyClass(), KeyAttributes.ecKeyType());
            } catch (CryptoException ex) {
                // Device failures are rethrown as unchecked SecurityException to fit the PKCS11Key
                // method signatures.
                throw new SecurityException(ex);
            }
        }

        public void delete() throws SecurityException {
            com.rsa.crypto.ncm.key.j nativeKey = (com.rsa.crypto.ncm.key.j) this.key;

            try {
                nativeKey.deleteKeyFromDevice();
            } catch (CryptoException ex) {
                throw new SecurityException(ex);
            }
        }

        public byte[] getEncoded() {
            // Delegates the final bytes to Pkcs11KeyUtil.ensureEncoded, passing the plain encoding
            // and this key.
            return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(), this);
        }

        public String getFormat() {
            // Because the plain encoding is tested, a key with no plain bytes reports PKCS11Key,
            // not X.509.
            if (super.getEncoded() != null) {
                return super.getFormat();
            }
            return "PKCS11Key";
        }
    }
}
