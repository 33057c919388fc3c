package com.rsa.cryptoj.cmp;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Overwrites sensitive arrays and clears the key material of crypto objects. */
public final class SecureWipe {
  /**
   * All four constants are the same single instance.
   */
  public static final SecureWipe INSTANCE = new SecureWipe();
  public static final SecureWipe wiper = INSTANCE;
  public static final SecureWipe WIPER = INSTANCE;
  public static final SecureWipe instance = INSTANCE;

  private SecureWipe() {
  }

  /**
   * Zeroes byte and char arrays, wipes the elements of object arrays, and calls
   * clearSensitiveData() on any other object that has it; null is ignored.
   */
  public void wipe(Object o) {
    if (o instanceof byte[]) {
      Arrays.fill((byte[]) o, (byte) 0);
    } else if (o instanceof char[]) {
      Arrays.fill((char[]) o, '\0');
    } else if (o instanceof Object[]) {
      // Object arrays are wiped element by element, recursing into nested arrays. The references
      // themselves are left in place.
      for (Object e : (Object[]) o) {
        wipe(e);
      }
    } else if (o != null) {
      try {
        // getMethod finds only public methods, inherited ones included. Objects without a public
        // clearSensitiveData are left as they are.
        Method m = o.getClass().getMethod("clearSensitiveData");
        // Needed to invoke a public method declared in a non-public class through reflection.
        m.setAccessible(true);
        m.invoke(o);
      } catch (NoSuchMethodException e) {
        // nothing to clear
      } catch (ReflectiveOperationException e) {
        // An exception thrown by clearSensitiveData itself also ends up here as
        // IllegalStateException.
        throw new IllegalStateException("Cannot wipe " + o.getClass().getName(), e);
      }
    }
  }

  public void clear(Object o) {
    wipe(o);
  }
}
