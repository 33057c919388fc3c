/*
 * Presents a module RSA public key, held in the inherited key field, through the JCE RSAPublicKey
 * interface. The modulus and public exponent are read as unsigned BigIntegers from the module's
 * octet strings, and the encoding comes from KeyDecoder. The nested PKCS#11 form adds the
 * manufacturer ID, a key ID formatted with the public-key class and RSA key type, and deletion
 * from the device, rethrowing CryptoException as SecurityException. Its encoding passes through
 * Pkcs11KeyUtil.ensureEncoded, and its format becomes "PKCS11Key" when the base encoding is null.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * Exposes a native RSA public key through the JCE RSAPublicKey interface.
 */
class RsaPublicKeyImpl extends NativePublicKeyHolder implements RSAPublicKey {
  RsaPublicKeyImpl(PublicKey key, String algorithm, CryptoModule device) {
    super(key, algorithm, device);
  }

  public BigInteger getModulus() {
    return new BigInteger(1, ((com.rsa.crypto.RSAPublicKey) this.key).getN().toOctetString());
  }

  /**
   * Signum 1 reads the octets as unsigned, so an exponent such as 65537 comes back positive
   * whatever its top bit.
   */
  public BigInteger getPublicExponent() {
    return new BigInteger(1, ((com.rsa.crypto.RSAPublicKey) this.key).getE().toOctetString());
  }

  public byte[] getEncoded() {
    return KeyDecoder.encode((com.rsa.crypto.RSAPublicKey) this.key);
  }

  /**
   * PKCS#11 form of the RSA public key, which adds device identity and deletion.
   */
  static final class RsaPkcs11PublicKey extends RsaPublicKeyImpl implements PKCS11Key {
    RsaPkcs11PublicKey(PublicKey key, String algorithm, CryptoModule device) {
      super(key, algorithm, device);
    }

    public byte[] getManufacturerId() {
      return ((com.rsa.crypto.ncm.key.j) this.key).getManufacturerID();
    }

    public byte[] getKeyId() throws SecurityException {
      try {
        return KeyAttributes.formatKeyId(((com.rsa.crypto.ncm.key.j) this.key).getKeyID(),
            KeyAttributes.publicKeyClass(), KeyAttributes.rsaKeyType());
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
      // Encodes again only to test for null, then picks the format to report.
      return super.getEncoded() != null ? super.getFormat() : "PKCS11Key";
    }
  }
}
