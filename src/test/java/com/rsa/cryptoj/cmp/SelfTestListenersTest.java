/*
 * Checks that both listener interfaces accepted by SelfTestListeners receive the events of a
 * CTRDRBG random's self-test, first the current interface and then the legacy one.
 */
package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.JSAFE_SecureRandom;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SelfTestListenersTest {

  /** Both listener types set through SelfTestListeners hear the module's DRBG test start and pass. */
  @Test
  void listenersHearTheModuleSelfTest() throws Exception {
    JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("CTRDRBG", "Java");
    List<String> heard = new ArrayList<>();
    try {
      SelfTestListeners.setListener(recorder(com.rsa.jsafe.SelfTestEventListener.class, heard));
      random.selfTest();
      assertStartedAndPassed(heard);
      // Cleared so the legacy run is judged only on its own events.
      heard.clear();
      SelfTestListeners.setLegacyListener(
          recorder(com.rsa.jsafe.crypto.SelfTestEventListener.class, heard));
      random.selfTest();
      assertStartedAndPassed(heard);
    } finally {
      // Cleared in finally so a listener never outlives this test, even when an assertion fails.
      SelfTestListeners.clearListener();
    }
  }

  /**
   * The proxy records each call as the method name, a space and the test name, read reflectively
   * from the first argument's getTestName, so one recorder fits both event types.
   */
  private static <T> T recorder(Class<T> type, List<String> heard) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (p, m, a) -> {
          heard.add(m.getName() + " " + a[0].getClass().getMethod("getTestName").invoke(a[0]));
          return null;
        }));
  }

  /**
   * Each "started X" must have a "passed X"; substring(8) drops the eight characters of "started "
   * to get X.
   */
  private static void assertStartedAndPassed(List<String> events) {
    assertFalse(events.isEmpty(), "no self-test was reported");
    for (String e : events) {
      assertFalse(e.startsWith("failed"), e);
      if (e.startsWith("started ")) {
        assertTrue(events.contains("passed " + e.substring(8)), events.toString());
      }
    }
    assertEquals(events.stream().filter(e -> e.startsWith("started")).count(),
        events.stream().filter(e -> e.startsWith("passed")).count(), events.toString());
  }
}
