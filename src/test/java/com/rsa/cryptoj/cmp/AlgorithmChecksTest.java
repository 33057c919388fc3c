package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AlgorithmChecksTest {

  /** Each check CheckedCryptoModule/CheckedKeyBuilder runs must reach the hook for its object. */
  @Test
  void checksReachTheHookNamedForTheCreatedObject() throws Exception {
    String[][] map = {
        {"checkDigestAlgorithm", "onDigest"}, {"checkMacAlgorithm", "onMac"},
        {"checkKeyDerivation", "onKdf"}, {"checkEciesAlgorithm", "onAsymmetricCipher"},
        {"checkSymmetricCipher", "onSymmetricCipher"}, {"checkSignatureAlgorithm", "onSignature"},
        {"checkKeyPairGenerator", "onKeyAgreement"}, {"checkRandomGenerator", "onRandom"},
        {"checkAsymmetricCipher", "onKeyPairGenerator"}, {"checkPasswordBasedKey", "onKeyGenerator"},
        {"checkSecretKeyGenerator", "onParamGenerator"}, {"checkKeyWrap", "onKeyWrap"},
        {"checkKeyAgreement", "onKeyConfirmation"}, {"checkKeyEncoding", "onSecretKey"},
        {"checkSignatureScheme", "onPublicKey"}, {"checkEncoding", "onPrivateKey"},
        {"checkParameterGenerator", "onParameters"}};
    List<String> calls = new ArrayList<>();
    AlgorithmChecks hook = (AlgorithmChecks) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AlgorithmChecks.class}, (p, m, a) -> {
          if (m.getName().startsWith("check")) {
            return InvocationHandler.invokeDefault(p, m, a);
          }
          calls.add(m.getName() + ":" + a[0]);
          return null;
        });
    CompositeFipsPolicy composite = new CompositeFipsPolicy();
    composite.addPolicy(hook);
    for (String[] e : map) {
      calls.clear();
      CompositeFipsPolicy.class.getMethod(e[0], String.class).invoke(composite, "X");
      assertEquals(List.of(e[1] + ":X"), calls, e[0]);
    }
  }
}
