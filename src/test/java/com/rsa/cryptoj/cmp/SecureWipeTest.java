package com.rsa.cryptoj.cmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SecureWipeTest {

  /** Stands for a module object: a non-public class with public clone/clearSensitiveData. */
  private static final class Held implements Cloneable {
    byte[] secret = {1, 2, 3};

    public void clearSensitiveData() {
      Arrays.fill(secret, (byte) 0);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      Held h = (Held) super.clone();
      h.secret = secret.clone();
      return h;
    }
  }

  @Test
  void wipesArraysNestedArraysAndObjects() {
    byte[][] shares = {{1, 2}, {3}};
    char[] password = {'p', 'w'};
    Held held = new Held();
    SecureWipe.wiper.wipe(shares);
    SecureWipe.INSTANCE.clear(password);
    SecureWipe.WIPER.wipe(new Object[] {held, null, "no clear method"});
    assertArrayEquals(new byte[2], shares[0]);
    assertArrayEquals(new byte[1], shares[1]);
    assertArrayEquals(new char[2], password);
    assertArrayEquals(new byte[3], held.secret);
  }

  @Test
  void copiesAreIndependent() {
    Held held = new Held();
    Held copy = (Held) Cloner.copy((Object) held);
    copy.clearSensitiveData();
    assertArrayEquals(new byte[] {1, 2, 3}, held.secret);
    assertNull(Cloner.copy((Object) null));
    byte[] b = {9};
    assertNotSame(b, Cloner.copy((Object) b));
    List<byte[]> list = Arrays.asList(new byte[] {7});
    List<byte[]> deep = Cloner.deepCopy(list);
    deep.get(0)[0] = 0;
    assertEquals(7, list.get(0)[0]);
    assertTrue(Cloner.deepCopy(null) == null);
  }
}
