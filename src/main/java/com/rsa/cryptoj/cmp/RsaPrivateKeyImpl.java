/*
 * Presents a module RSA private key, held in the inherited key field, through the JCE
 * RSAPrivateKey interface. The modulus and exponent are rebuilt from the module's octet strings,
 * and the encoding comes from KeyDecoder. The nested PKCS#11 form adds the manufacturer ID, a key
 * ID formatted with the private-key class and RSA key type, and deletion from the device,
 * rethrowing CryptoException as SecurityException. Its encoding passes through
 * Pkcs11KeyUtil.ensureEncoded, and its format is "PKCS11Key" whenever the base encoding is null.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Exposes a native RSA private key without CRT information through the JCE RSAPrivateKey
 * interface.
 */
class RsaPrivateKeyImpl extends NativePrivateKeyHolder implements RSAPrivateKey {
  RsaPrivateKeyImpl(PrivateKey key, String algorithm, CryptoModule device) {
    super(key, algorithm, device);
  }

  public BigInteger getModulus() {
    // Signum 1 keeps a leading high bit from being read as a negative sign.
    return new BigInteger(1, ((com.rsa.crypto.RSAPrivateKey) this.key).getN().toOctetString());
  }

  public BigInteger getPrivateExponent() {
    return new BigInteger(1, ((com.rsa.crypto.RSAPrivateKey) this.key).getD().toOctetString());
  }

  public byte[] getEncoded() {
    return KeyDecoder.encode((com.rsa.crypto.RSAPrivateKey) this.key, getAlgorithm());
  }

  /**
   * PKCS#11 form of the RSA private key, which adds device identity and deletion.
   */
  static final class RsaPkcs11PrivateKey extends RsaPrivateKeyImpl implements PKCS11Key {
    RsaPkcs11PrivateKey(PrivateKey key, String algorithm, CryptoModule device) {
      super(key, algorithm, device);
    }

    public byte[] getManufacturerId() {
      return ((com.rsa.crypto.ncm.key.j) this.key).getManufacturerID();
    }

    public byte[] getKeyId() throws SecurityException {
      try {
        return KeyAttributes.formatKeyId(((com.rsa.crypto.ncm.key.j) this.key).getKeyID(),
            KeyAttributes.privateKeyClass(), KeyAttributes.rsaKeyType());
      } catch (CryptoException ex) {
        throw new SecurityException(ex);
      }
    }

    public void delete() throws SecurityException {
      try {
        ((com.rsa.crypto.ncm.key.j) this.key).deleteKeyFromDevice();
      } catch (CryptoException ex) {
        throw new SecurityException(ex);
      }
    }

    public byte[] getEncoded() {
      return Pkcs11KeyUtil.ensureEncoded(super.getEncoded(), this);
    }

    public String getFormat() {
      // Encodes again only to test for null; a key the base can encode keeps the inherited format.
      return super.getEncoded() != null ? super.getFormat() : "PKCS11Key";
    }
  }
}
