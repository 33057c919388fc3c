package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.log.CryptoObjectEvent;
import com.rsa.jsafe.log.CryptoObjectEventListener;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.junit.jupiter.api.Test;

class AuditSettingsTest {

  /** Runs a scenario in a fresh class loader, so the settings are read anew. */
  static List<String> isolated(Class<?> scenario) throws Exception {
    List<URL> urls = new ArrayList<>();
    for (Class<?> c : new Class<?>[] {scenario, SystemSettings.class, SHA256Digest.class}) {
      URL u = c.getProtectionDomain().getCodeSource().getLocation();
      if (!urls.contains(u)) {
        urls.add(u);
      }
    }
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]),
        ClassLoader.getPlatformClassLoader())) {
      Constructor<?> c = loader.loadClass(scenario.getName()).getDeclaredConstructor();
      c.setAccessible(true);
      // Supplier comes from java.base through the platform loader, so the cast works across the
      // two loaders.
      @SuppressWarnings("unchecked")
      Supplier<List<String>> s = (Supplier<List<String>>) c.newInstance();
      return s.get();
    }
  }

  public static class Recorder implements CryptoObjectEventListener {
    static final List<String> EVENTS = new ArrayList<>();

    @Override
    public void objectCreated(CryptoObjectEvent e) {
      EVENTS.add(e.getDeviceType() + " " + e.getObjectType() + " " + e.getAlgorithm());
    }
  }

  /** Creates a cipher and a key through the Java module and returns what the listener heard. */
  static class Scenario implements Supplier<List<String>> {
    @Override
    public List<String> get() {
      try {
        CryptoModule m = ModuleRegistry.getModuleFor(GlobalFipsContext.getCurrent(), DeviceType.JAVA);
        m.newSymmetricCipher("AES/CBC/NoPad");
        m.getKeyBuilder().newSecretKey(new byte[16], 0, 16, "AES");
      } catch (com.rsa.crypto.NoSuchAlgorithmException e) {
        throw new AssertionError(e);
      }
      // This is the isolated loader's copy of Recorder.EVENTS, not the one the test class sees.
      return Recorder.EVENTS;
    }
  }

  /** com.rsa.cryptoj.eventhandler names the listener class; it then hears each object created. */
  @Test
  void eventHandlerHearsCreatedObjects() throws Exception {
    List<String> events;
    // Must be set before isolated loads the classes. It is cleared in finally so later tests run
    // without the listener.
    System.setProperty("com.rsa.cryptoj.eventhandler", Recorder.class.getName());
    try {
      events = isolated(Scenario.class);
    } finally {
      System.clearProperty("com.rsa.cryptoj.eventhandler");
    }
    assertEquals(List.of("Java Symmetric Cipher AES/CBC/NoPad", "Java Secret key AES"), events);
  }
}
