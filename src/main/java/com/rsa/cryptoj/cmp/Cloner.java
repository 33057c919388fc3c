package com.rsa.cryptoj.cmp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Null-safe copies of byte arrays and of cloneable crypto objects. */
public final class Cloner {
  private Cloner() {
  }

  public static byte[] copy(byte[] b) {
    return ByteArrayUtil.cloneBytes(b);
  }

  /** A copy through the object's public clone(); null stays null. */
  public static Object copy(Object o) {
    // Null and byte arrays go through cloneBytes; the cast of null to byte[] is legal.
    if (o == null || o instanceof byte[]) {
      return copy((byte[]) o);
    }
    try {
      // getMethod finds only a public clone(). A protected or missing one, or a clone() that
      // throws, ends in IllegalStateException.
      Method m = o.getClass().getMethod("clone");
      m.setAccessible(true);
      return m.invoke(o);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot clone " + o.getClass().getName(), e);
    }
  }

  /** A new list holding a copy of every array. */
  public static List<byte[]> deepCopy(List<byte[]> list) {
    // A null list gives null, not an empty list.
    return list == null ? null : (List<byte[]>) ByteArrayUtil.addAllCopies(new ArrayList<byte[]>(), list);
  }
}
