package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.math.BigInteger;
import java.util.Arrays;

/** Small conversions shared by the module's classes. */
final class Util {
  private Util() {
  }

  /** Runs a self-test, reporting it to the listener set through SelfTestListeners. */
  static void selfTest(final int id, final String name, final Runnable test) {
    com.rsa.crypto.SelfTestEventListener l = com.rsa.cryptoj.cmp.SelfTestListeners.getListener();
    com.rsa.crypto.SelfTestEvent ev = new com.rsa.crypto.SelfTestEvent(id, name);
    // Failed is reported only for a RuntimeException, which is rethrown. Finished is always
    // reported, even for an Error.
    l.started(ev);
    try {
      test.run();
      l.passed(ev);
    } catch (RuntimeException e) {
      l.failed(ev);
      throw e;
    } finally {
      l.finished(ev);
    }
  }

  /** Unsigned big-endian bytes to an integer; null stays null. */
  static BigInteger big(byte[] b) {
    // Signum 1 keeps a set high bit from making the value negative.
    return b == null ? null : new BigInteger(1, b);
  }

  static BigNum num(BigInteger v) {
    return v == null ? null : new BigNum(v);
  }

  /** Unsigned big-endian magnitude of v. */
  static byte[] bytes(BigInteger v) {
    return new BigNum(v).toOctetString();
  }

  /** v as exactly len unsigned big-endian bytes. */
  static byte[] bytes(BigInteger v, int len) {
    byte[] m = bytes(v);
    byte[] r = new byte[len];
    // Keeps the low-order len bytes with zeros on the left. For example, 0x01FF gives 00 00 01 FF
    // for len 4 and FF for len 1.
    System.arraycopy(m, Math.max(0, m.length - len), r, Math.max(0, len - m.length), Math.min(len, m.length));
    return r;
  }

  static byte[] copy(byte[] b) {
    return b == null ? null : b.clone();
  }

  static void wipe(byte[] b) {
    if (b != null) {
      Arrays.fill(b, (byte) 0);
    }
  }

  /** The named value of params, or null when params is not an AlgInputParams or lacks it. */
  static Object get(AlgorithmParams params, String name) {
    return params instanceof AlgInputParams ? ((AlgInputParams) params).get(name) : null;
  }

  static <T> T get(AlgorithmParams params, String name, Class<T> type) {
    Object v = get(params, name);
    // A value of the wrong type throws rather than falling back to a default.
    if (v != null && !type.isInstance(v)) {
      throw new InvalidAlgorithmParameterException("Bad value for " + name);
    }
    return type.cast(v);
  }

  /** The named int value (any Number), or def. */
  static int getInt(AlgorithmParams params, String name, int def) {
    Number v = get(params, name, Number.class);
    // intValue truncates, so a Long or Double outside int range changes value.
    return v == null ? def : v.intValue();
  }

  /** The named byte[] value, or null. */
  static byte[] getBytes(AlgorithmParams params, String name) {
    return get(params, name, byte[].class);
  }
}
