/*
 * Encrypts to a recipient EC public key and decrypts with the matching private key. Each
 * encryption makes a fresh ephemeral key pair and runs ECDH with the recipient key. The shared
 * x-coordinate goes through KDF2 to give an encryption key and a MAC key. The message is encrypted
 * by XOR or by a CBC block cipher, and the MAC is taken over the ciphertext. Decryption parses the
 * ephemeral point back out and checks the MAC in constant time before it decrypts anything. start
 * fixes the curve sizes once per operation, and both directions share keys and sym so they derive
 * the same key split.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * ECIES per SEC 1, "ECIES/<cipher>[/<digest>]": cipher XOR, AES128, AES192, AES256 or DESede (CBC, zero IV,
 * PKCS#5 padding); the ANSI X9.63 KDF and HMAC use the digest (default SHA1). Output: the ephemeral public
 * point (uncompressed) || encrypted message || MAC tag.
 */
final class Ecies extends Ciphers.Engine {
  private final String cipher;
  private final int encKeyLen;
  private final String digest;

  Ecies(JcmModule module, String name, String cipher, String digest) {
    super(module, name);
    switch (cipher) {
      // A zero key length marks XOR mode, where keys instead derives as many key bytes as the
      // message has.
      case "XOR": encKeyLen = 0; break;
      case "AES128": encKeyLen = 16; break;
      case "AES192": case "DESede": encKeyLen = 24; break;
      case "AES256": encKeyLen = 32; break;
      default: throw new NoSuchAlgorithmException("Unknown cipher " + name);
    }
    // Called only to validate the digest name now; an unknown digest throws here rather than at
    // the first encryption.
    Digests.bc(digest);
    this.cipher = cipher;
    this.digest = digest;
  }

  @Override
  Object toKey(Key key) {
    ECKeyParameters k;
    // The module's own key classes convert directly; other EC keys are rebuilt from their encoded
    // point or scalar over the module's curve parameters.
    if (key instanceof Keys.EcPublic || key instanceof Keys.EcPrivate) {
      k = (ECKeyParameters) AsymmetricEngines.bc(key);
    } else if (key instanceof ECPublicKey) {
      Params.Ec ec = Keys.ec(((ECPublicKey) key).getParams());
      k = new ECPublicKeyParameters(ec.dom.getCurve().decodePoint(((ECPublicKey) key).getPublicPoint().getEncoded()),
          ec.dom);
    } else if (key instanceof ECPrivateKey) {
      k = new ECPrivateKeyParameters(new BigInteger(1, ((ECPrivateKey) key).getD().toOctetString()),
          Keys.ec(((ECPrivateKey) key).getParams()).dom);
    } else {
      throw new InvalidKeyException("An EC key is required");
    }
    // Encryption needs a public key and decryption a private key, so a key whose privacy equals
    // the mode flag is refused.
    if (k.isPrivate() == enc) {
      throw new InvalidKeyException(enc ? "A public key is required to encrypt" : "A private key is required");
    }
    return k;
  }

  @Override
  Ciphers.Proc start() {
    ECDomainParameters dom = ((ECKeyParameters) key).getParameters();
    // Field length in bytes, e.g. P-256 gives (256 + 7) / 8 = 32, so an uncompressed ephemeral
    // point is 1 + 2 * 32 = 65 bytes.
    int fl = (dom.getCurve().getFieldSize() + 7) / 8;
    int mac = Digests.bc(digest).getDigestSize();
    int bs = encKeyLen == 0 ? 0 : cipher.equals("DESede") ? 8 : 16;
    // The encrypted size assumes an uncompressed point and full PKCS padding. For example, AES128
    // with SHA1 on P-256 and n = 20 gives 65 + 32 + 20 = 117. The decrypted size subtracts only a
    // compressed point's length, so it is an upper bound for either encoding.
    return new Ciphers.Whole((in, aad) -> enc ? encrypt(dom, in) : decrypt(dom, fl, mac, in),
        n -> enc ? 1 + 2 * fl + (bs == 0 ? n : (n / bs + 1) * bs) + mac : Math.max(0, n - 1 - fl - mac), false);
  }

  private byte[] encrypt(ECDomainParameters dom, byte[] m) throws InvalidCipherTextException {
    ECKeyPairGenerator g = new ECKeyPairGenerator();
    // A new ephemeral key for every message, drawn from the engine's random source, so equal
    // plaintexts give different ciphertexts.
    g.init(new ECKeyGenerationParameters(dom, Randoms.toJava(random())));
    AsymmetricCipherKeyPair eph = g.generateKeyPair();
    byte[][] k = keys((ECPrivateKeyParameters) eph.getPrivate(), (ECPublicKeyParameters) key, m.length);
    byte[] em = sym(true, k[0], m);
    return Arrays.concatenate(((ECPublicKeyParameters) eph.getPublic()).getQ().getEncoded(false), em,
        Kdfs.hmac(digest, k[1], em));
  }

  private byte[] decrypt(ECDomainParameters dom, int fl, int mac, byte[] c) throws InvalidCipherTextException {
    // A leading 0x04 marks an uncompressed point; any other first byte is taken as a compressed
    // one of 1 + fl bytes.
    int rl = c.length > 0 && c[0] == 4 ? 1 + 2 * fl : 1 + fl;
    // Checked before parsing, so slicing out the point, body and tag below cannot run past the
    // array.
    if (c.length < rl + mac) {
      throw new InvalidCipherTextException("ECIES ciphertext too short");
    }
    ECPublicKeyParameters r;
    try {
      r = new ECPublicKeyParameters(dom.getCurve().decodePoint(Arrays.copyOf(c, rl)), dom);
    } catch (IllegalArgumentException e) {
      throw new InvalidCipherTextException("Invalid ephemeral public key");
    }
    byte[] em = Arrays.copyOfRange(c, rl, c.length - mac);
    byte[][] k = keys((ECPrivateKeyParameters) key, r, em.length);
    // The tag is verified over the encrypted body before any decryption or unpadding, so forged
    // input is rejected without touching the cipher.
    if (!Arrays.constantTimeAreEqual(Kdfs.hmac(digest, k[1], em), Arrays.copyOfRange(c, c.length - mac, c.length))) {
      throw new InvalidCipherTextException("ECIES MAC check failed");
    }
    return sym(false, k[0], em);
  }

  /** The encryption key and the MAC key from the shared secret x-coordinate. */
  private byte[][] keys(ECPrivateKeyParameters priv, ECPublicKeyParameters pub, int msgLen) {
    ECDHBasicAgreement a = new ECDHBasicAgreement();
    a.init(priv);
    // The shared x-coordinate is left-padded to the field size, so the KDF input has a fixed
    // length even when the value has leading zero bytes.
    byte[] z = BigIntegers.asUnsignedByteArray(a.getFieldSize(), a.calculateAgreement(pub));
    int ek = encKeyLen == 0 ? msgLen : encKeyLen;
    int mk = Digests.bc(digest).getDigestSize();
    KDF2BytesGenerator kdf = new KDF2BytesGenerator(Digests.bc(digest));
    // KDF2 with empty shared info; both sides must use the same empty value, or the derived keys
    // differ.
    kdf.init(new KDFParameters(z, new byte[0]));
    // Key material is laid out as encryption key then MAC key, e.g. AES128 with SHA256 gives 16 +
    // 32 = 48 bytes.
    byte[] k = new byte[ek + mk];
    kdf.generateBytes(k, 0, k.length);
    Util.wipe(z);
    return new byte[][] {Arrays.copyOf(k, ek), Arrays.copyOfRange(k, ek, ek + mk)};
  }

  private byte[] sym(boolean forEncryption, byte[] ek, byte[] m) throws InvalidCipherTextException {
    if (encKeyLen == 0) {
      byte[] out = m.clone();
      for (int i = 0; i < out.length; i++) {
        // In XOR mode ek has exactly m.length bytes, as derived in keys, so each byte has its own
        // key byte.
        out[i] ^= ek[i];
      }
      return out;
    }
    PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(
        CBCBlockCipher.newInstance(SymmCiphers.engine(cipher.startsWith("AES") ? "AES" : cipher)), new PKCS7Padding());
    c.init(forEncryption, new KeyParameter(ek));
    byte[] out = new byte[c.getOutputSize(m.length)];
    int n = c.processBytes(m, 0, m.length, out, 0);
    // The buffer is sized for the worst case, and the result is cut to the bytes actually written,
    // which is shorter after unpadding on decryption.
    return Arrays.copyOf(out, n + c.doFinal(out, n));
  }
}
