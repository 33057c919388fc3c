package com.rsa.crypto.jcm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.Signature;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;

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
    s.update(msg, 0, 5);
    s.update(msg, 5, msg.length - 5);
    byte[] out = new byte[s.getSignatureSize() + 3];
    int len = s.sign(out, 3);
    return java.util.Arrays.copyOfRange(out, 3, 3 + len);
  }

  private boolean verify(String alg, com.rsa.crypto.PublicKey key, byte[] msg, byte[] sig) {
    Signature v = module.newSignature(alg);
    v.initVerify(key);
    v.update(msg);
    byte[] padded = new byte[sig.length + 2];
    System.arraycopy(sig, 0, padded, 1, sig.length);
    return v.verify(padded, 1, sig.length);
  }

  private void signVerify(String alg, KeyPair kp) {
    byte[] sig = sign(alg, kp, MSG);
    assertTrue(verify(alg, kp.getPublic(), MSG, sig), alg);
    byte[] changed = MSG.clone();
    changed[0] ^= 1;
    assertFalse(verify(alg, kp.getPublic(), changed, sig), alg);
  }

  private static BigInteger big(BigNum b) {
    return new BigInteger(1, b.toOctetString());
  }

  @Test
  void rsaAndEcdsaSchemesSignAndVerify() {
    KeyPair plain = rsa(1024, 1, null);
    signVerify("SHA256/RSA", plain);
    signVerify("SHA256/RSA/PSS", plain);
    signVerify("SHA384/RSA/PSS/SHA1", plain);
    signVerify("MD5andSHA1/RSA", plain);
    signVerify("SHA1/X931RSA", rsa(1024, 0, null));
    signVerify("SHA256/RSA", rsa(768, 2, null));
    signVerify("SHA256/ECDSA", pair("EC", kb.newECParams("P256")));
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
    assertEquals(128, raw.length);
    assertEquals(new BigInteger(1, h), new BigInteger(1, raw).modPow(BigInteger.valueOf(65537),
        big(((com.rsa.crypto.RSAPublicKey) rsa.getPublic()).getN())));
  }

  @Test
  void jdkSignaturesVerifyHereAndBack() throws Exception {
    java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    java.security.KeyPair jrsa = g.generateKeyPair();
    java.security.Signature js = java.security.Signature.getInstance("SHA256withRSA");
    js.initSign(jrsa.getPrivate());
    js.update(MSG);
    RSAPublicKey jpub = (RSAPublicKey) jrsa.getPublic();
    com.rsa.crypto.PublicKey pub = kb.newRSAPublicKey(jpub.getModulus().toByteArray(),
        jpub.getPublicExponent().toByteArray());
    assertTrue(verify("SHA256/RSA", pub, MSG, js.sign()));

    g = java.security.KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    java.security.KeyPair jec = g.generateKeyPair();
    js = java.security.Signature.getInstance("SHA256withECDSA");
    js.initSign(jec.getPrivate());
    js.update(MSG);
    ECPublicKey w = (ECPublicKey) jec.getPublic();
    pub = kb.newECPublicKey(w.getW().getAffineX().toByteArray(), w.getW().getAffineY().toByteArray(),
        kb.newECParams("P256"));
    assertTrue(verify("SHA256/ECDSA", pub, MSG, js.sign()));

    KeyPair mine = rsa(1024, 1, null);
    RSAPublicKey back = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
        big(((com.rsa.crypto.RSAPublicKey) mine.getPublic()).getN()), BigInteger.valueOf(65537)));
    js = java.security.Signature.getInstance("SHA256withRSA");
    js.initVerify(back);
    js.update(MSG);
    assertTrue(js.verify(sign("SHA256/RSA", mine, MSG)));
  }

  @Test
  void x931KeysCarryTheirAuxiliaryPrimesAndStartValuesFixTheKey() {
    KeyPair kp = rsa(1024, 0, null);
    RSAPrivateKey.Ext k = (RSAPrivateKey.Ext) kp.getPrivate();
    BigNum[] aux = k.getAuxPrimeInfo();
    BigInteger p = big(k.getP());
    BigInteger q = big(k.getQ());
    assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(big(aux[0])));
    assertEquals(BigInteger.ZERO, p.add(BigInteger.ONE).mod(big(aux[1])));
    assertEquals(BigInteger.ZERO, q.subtract(BigInteger.ONE).mod(big(aux[2])));
    assertEquals(BigInteger.ZERO, q.add(BigInteger.ONE).mod(big(aux[3])));
    assertEquals(1024, big(k.getN()).bitLength());
    assertNotNull(k.getE());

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
    assertEquals(128, agree("DH", pair("DH", dh), pair("DH", dh)).length);
    agree("X942DH", pair("DH", dh), pair("DH", dh));

    KeyPair a = pair("EC", kb.newECParams("P256"));
    KeyPair b = pair("EC", kb.newECParams("P256"));
    assertArrayEquals(agree("ECDH", a, b), agree("ECDHC", a, b));
    a = pair("EC", kb.newECParams("K163"));
    b = pair("EC", kb.newECParams("K163"));
    assertFalse(java.util.Arrays.equals(agree("ECDH", a, b), agree("ECDHC", a, b)));

    KeyAgreement ka = module.newKeyAgreement("ECDH");
    assertThrows(InvalidKeyException.class, () -> ka.init(pair("DH", dh).getPrivate()));
  }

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
  void dsa2048By224ParametersValidateAndSign() throws Exception {
    AlgParamGenerator gen = module.newAlgParamGenerator("PQG");
    AlgInputParams in = module.newAlgInputParams();
    in.set("primeLen", 2048);
    in.set("subprimeLen", 224);
    in.set("digest", "SHA224");
    gen.initGen(in, null);
    AlgorithmParams out = gen.generate();
    assertTrue(out instanceof DSAParams && out instanceof DHParams);
    DHParams d = (DHParams) out;
    BigInteger p = big(d.getP());
    BigInteger q = big(d.getQ());
    assertEquals(p.subtract(BigInteger.ONE).divide(q), big(d.getJ()));
    assertEquals(BigInteger.ONE, big(d.getG()).modPow(q, p));
    assertTrue(p.isProbablePrime(64) && q.isProbablePrime(64));
    assertEquals(p, fips186p(d.getSeed(), d.getCounter(), q, 2048, 224));
    signVerify("SHA256/DSA", pair("DSA", (PQGParams) out));
  }

  /** FIPS 186-3 A.1.1.2 with SHA-224: checks q from the seed and returns the p candidate at the counter. */
  private static BigInteger fips186p(byte[] seed, int counter, BigInteger q, int l, int n) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-224");
    BigInteger u = new BigInteger(1, md.digest(seed)).mod(BigInteger.ONE.shiftLeft(n - 1));
    assertEquals(q, BigInteger.ONE.shiftLeft(n - 1).add(u).add(BigInteger.ONE).subtract(u.mod(BigInteger.TWO)));
    int outlen = 224;
    int blocks = (l + outlen - 1) / outlen - 1;
    int b = l - 1 - blocks * outlen;
    BigInteger s = new BigInteger(1, seed);
    BigInteger mod = BigInteger.ONE.shiftLeft(seed.length * 8);
    int offset = 1 + counter * (blocks + 1);
    BigInteger w = BigInteger.ZERO;
    for (int j = 0; j <= blocks; j++) {
      byte[] v = s.add(BigInteger.valueOf(offset + j)).mod(mod).toByteArray();
      byte[] vs = new byte[seed.length];
      System.arraycopy(v, Math.max(0, v.length - vs.length), vs, Math.max(0, vs.length - v.length),
          Math.min(v.length, vs.length));
      BigInteger vj = new BigInteger(1, md.digest(vs));
      w = w.add((j == blocks ? vj.mod(BigInteger.ONE.shiftLeft(b)) : vj).shiftLeft(j * outlen));
    }
    BigInteger x = w.add(BigInteger.ONE.shiftLeft(l - 1));
    return x.subtract(x.mod(q.shiftLeft(1)).subtract(BigInteger.ONE));
  }

  @Test
  void badNamesAndKeysAreRejected() {
    assertThrows(NoSuchAlgorithmException.class, () -> module.newSignature("SHA256/FOO"));
    assertThrows(NoSuchAlgorithmException.class, () -> module.newSignature("NONE/RSA/PSS"));
    assertThrows(NoSuchAlgorithmException.class, () -> module.newKeyAgreement("MQV"));
    Signature s = module.newSignature("SHA256/ECDSA");
    KeyPair rsa = rsa(512, 1, null);
    assertThrows(InvalidKeyException.class, () -> s.initSign(rsa.getPrivate()));
    Signature r = module.newSignature("SHA256/RSA");
    assertThrows(InvalidKeyException.class, () -> r.initSign((com.rsa.crypto.PrivateKey) null));
  }
}
