/*
 * Drives the module that ModuleRegistry returns for the current FIPS context through its own API
 * rather than JCA. The helpers build key pairs from parameter objects. They sign in two updates
 * into an offset buffer and verify from another offset buffer, so every signature test also checks
 * offset handling. The tests cover RSA and ECDSA signature names, NONE forms over a precomputed
 * digest, X9.31 auxiliary primes and start values, DH and EC agreement, and rejection of unknown
 * names and wrong key types.
 */
package com.rsa.crypto.jcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.Signature;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;
import org.junit.jupiter.api.Test;

/** Signatures, key agreement and key/parameter generation of the Java module as ModuleRegistry hands it out. */
class AsymmetricEnginesTest {
  private static final byte[] MSG = "The quick brown fox".getBytes(StandardCharsets.US_ASCII);
  private final CryptoModule module = ModuleRegistry.getModule(GlobalFipsContext.getCurrent());
  private final KeyBuilder kb = module.getKeyBuilder();

  private KeyPair pair(String alg, AlgorithmParams p) {
    KeyPairGenerator g = module.newKeyPairGenerator(alg);
    g.initialize(p, null);
    return g.generate();
  }

  /**
   * Every key uses exponent 65537 (bytes 01 00 01). keyType 0 gives a private key exposing
   * auxiliary primes, while type 1 at 512 bits does not. startVals, when given, fixes the primes.
   */
  private KeyPair rsa(int bits, int keyType, byte[][] startVals) {
    AlgInputParams p = module.newAlgInputParams();
    p.set("keyBits", bits);
    p.set("keyType", keyType);
    p.set("pubExp", new byte[] {1, 0, 1});
    if (startVals != null) {
      p.set("startVals", startVals);
    }
    return pair("RSA", p);
  }

  private byte[] sign(String alg, KeyPair kp, byte[] msg) {
    Signature s = module.newSignature(alg);
    s.initSign(kp.getPrivate());
    // Splitting the message at byte 5 checks that input fed in pieces signs the same as one whole
    // update; the verify side uses a single update.
    s.update(msg, 0, 5);
    s.update(msg, 5, msg.length - 5);
    // Writing at offset 3 of a larger buffer checks that sign honours its offset. The returned
    // length, not getSignatureSize, marks the real end, since a DER ECDSA signature can be
    // shorter.
    byte[] out = new byte[s.getSignatureSize() + 3];
    int len = s.sign(out, 3);
    return java.util.Arrays.copyOfRange(out, 3, 3 + len);
  }

  private boolean verify(String alg, com.rsa.crypto.PublicKey key, byte[] msg, byte[] sig) {
    Signature v = module.newSignature(alg);
    v.initVerify(key);
    v.update(msg);
    // The signature sits at offset 1 with a spare byte after it, so verify must read exactly
    // sig.length bytes starting there.
    byte[] padded = new byte[sig.length + 2];
    System.arraycopy(sig, 0, padded, 1, sig.length);
    return v.verify(padded, 1, sig.length);
  }

  private void signVerify(String alg, KeyPair kp) {
    byte[] sig = sign(alg, kp, MSG);
    assertTrue(verify(alg, kp.getPublic(), MSG, sig), alg);
    byte[] changed = MSG.clone();
    // Flipping the low bit turns 'T' (0x54) into 'U' (0x55), a one-bit change that verification
    // must reject.
    changed[0] ^= 1;
    assertFalse(verify(alg, kp.getPublic(), changed, sig), alg);
  }

  /**
   * Reads the octets as an unsigned magnitude, so a leading byte of 0x80 or more is not taken as
   * negative.
   */
  private static BigInteger big(BigNum b) {
    return new BigInteger(1, b.toOctetString());
  }

  @Test
  void otherRsaSchemesAndABinaryCurveSignAndVerify() {
    KeyPair plain = rsa(1024, 1, null);
    signVerify("SHA384/RSA/PSS/SHA1", plain);
    signVerify("MD5andSHA1/RSA", plain);
    signVerify("SHA1/X931RSA", rsa(1024, 0, null));
    signVerify("SHA256/RSA", rsa(768, 2, null));
    signVerify("SHA1/ECDSA", pair("EC", kb.newECParams("B163")));
  }

  @Test
  void noneFormsSignTheGivenDigest() throws Exception {
    byte[] h = MessageDigest.getInstance("SHA-256").digest(MSG);
    KeyPair ec = pair("EC", kb.newECParams("P256"));
    assertTrue(verify("SHA256/ECDSA", ec.getPublic(), MSG, sign("NONE/ECDSA", ec, h)));
    KeyPair rsa = rsa(1024, 1, null);
    assertTrue(verify("SHA256/X931RSA", rsa.getPublic(), MSG, sign("NONE/X931RSA/SHA256", rsa, h)));
    assertTrue(verify("SHA256/RSA/PSS", rsa.getPublic(), MSG, sign("NONE/RSA/PSS/SHA256", rsa, h)));
    byte[] raw = sign("NONE/RawRSA", rsa, h);
    // A 1024-bit modulus gives a 128-byte raw signature. Raising it to 65537 mod n must give back
    // the digest as a number, because raw RSA adds no padding.
    assertEquals(128, raw.length);
    assertEquals(new BigInteger(1, h), new BigInteger(1, raw).modPow(BigInteger.valueOf(65537),
        big(((com.rsa.crypto.RSAPublicKey) rsa.getPublic()).getN())));
  }

  @Test
  void x931KeysCarryTheirAuxiliaryPrimesAndStartValuesFixTheKey() {
    KeyPair kp = rsa(1024, 0, null);
    RSAPrivateKey.Ext k = (RSAPrivateKey.Ext) kp.getPrivate();
    BigNum[] aux = k.getAuxPrimeInfo();
    BigInteger p = big(k.getP());
    BigInteger q = big(k.getQ());
    // The auxiliary primes must divide p-1, p+1, q-1 and q+1 in that order, which is the array
    // order reused for the start values below.
    assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(big(aux[0])));
    assertEquals(BigInteger.ZERO, p.add(BigInteger.ONE).mod(big(aux[1])));
    assertEquals(BigInteger.ZERO, q.subtract(BigInteger.ONE).mod(big(aux[2])));
    assertEquals(BigInteger.ZERO, q.add(BigInteger.ONE).mod(big(aux[3])));
    assertEquals(1024, big(k.getN()).bitLength());
    assertNotNull(k.getE());

    // Start values go in the order Xp1, Xp2, Xp, Xq1, Xq2, Xq. Feeding the generated primes back
    // in must reproduce the same p and q even with keyType 1.
    byte[][] start = {aux[0].toOctetString(), aux[1].toOctetString(), k.getP().toOctetString(),
        aux[2].toOctetString(), aux[3].toOctetString(), k.getQ().toOctetString()};
    RSAPrivateKey again = (RSAPrivateKey) rsa(1024, 1, start).getPrivate();
    assertEquals(p, big(again.getP()));
    assertEquals(q, big(again.getQ()));
    assertFalse(rsa(512, 1, null).getPrivate() instanceof RSAPrivateKey.Ext);
  }

  @Test
  void keyAgreementsGiveBothSidesOneSecret() {
    DHParameters g = DHStandardGroups.rfc2409_1024;
    DHParams dh = kb.newDHParams(g.getP().toByteArray(), g.getG().toByteArray(), g.getQ().toByteArray(), 0);
    // A 1024-bit group prime gives a 128-byte shared secret.
    assertEquals(128, agree("DH", pair("DH", dh), pair("DH", dh)).length);
    agree("X942DH", pair("DH", dh), pair("DH", dh));

    KeyPair a = pair("EC", kb.newECParams("P256"));
    KeyPair b = pair("EC", kb.newECParams("P256"));
    // P-256 has cofactor 1, so cofactor ECDH must equal plain ECDH. K-163 has cofactor 2, so the
    // two secrets must differ.
    assertArrayEquals(agree("ECDH", a, b), agree("ECDHC", a, b));
    a = pair("EC", kb.newECParams("K163"));
    b = pair("EC", kb.newECParams("K163"));
    assertFalse(java.util.Arrays.equals(agree("ECDH", a, b), agree("ECDHC", a, b)));

    KeyAgreement ka = module.newKeyAgreement("ECDH");
    assertThrows(InvalidKeyException.class, () -> ka.init(pair("DH", dh).getPrivate()));
  }

  /**
   * Each side takes its own private key and the other side's public key with lastPhase true. The
   * helper fails unless both secrets match, then returns the first side's secret.
   */
  private byte[] agree(String alg, KeyPair a, KeyPair b) {
    KeyAgreement x = module.newKeyAgreement(alg);
    KeyAgreement y = module.newKeyAgreement(alg);
    x.init(a.getPrivate());
    y.init(b.getPrivate());
    x.doPhase(b.getPublic(), true);
    y.doPhase(a.getPublic(), true);
    assertArrayEquals(x.getSecret(), y.getSecret(), alg);
    return x.getSecret();
  }

  @Test
  void badNamesAndKeysAreRejected() {
    assertThrows(NoSuchAlgorithmException.class, () -> module.newSignature("SHA256/FOO"));
    // The NONE PSS form needs its digest name: NONE/RSA/PSS/SHA256 is accepted above, while this
    // shorter name is unknown.
    assertThrows(NoSuchAlgorithmException.class, () -> module.newSignature("NONE/RSA/PSS"));
    assertThrows(NoSuchAlgorithmException.class, () -> module.newKeyAgreement("MQV"));
    Signature s = module.newSignature("SHA256/ECDSA");
    KeyPair rsa = rsa(512, 1, null);
    assertThrows(InvalidKeyException.class, () -> s.initSign(rsa.getPrivate()));
    Signature r = module.newSignature("SHA256/RSA");
    assertThrows(InvalidKeyException.class, () -> r.initSign((com.rsa.crypto.PrivateKey) null));
  }
}
