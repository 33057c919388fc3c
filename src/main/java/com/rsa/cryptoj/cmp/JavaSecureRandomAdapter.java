/*
 * Wraps a java.security.SecureRandom as a module SecureRandom, forwarding byte generation and
 * seeding to it. Parameter setters always throw, and self-test and clearing do nothing. wrap
 * decides whether a wrapper is needed at all.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

/**
 * Presents a java.security.SecureRandom as a module SecureRandom. Without one, the context's
 * default module generator is used.
 */
public final class JavaSecureRandomAdapter implements SecureRandom {
  private final java.security.SecureRandom random;

  private JavaSecureRandomAdapter(java.security.SecureRandom random) {
    this.random = random;
  }

  public static SecureRandom wrap(java.security.SecureRandom random, FipsContext context) {
    // A null generator yields a module generator: the context's own generator, or the global
    // default when there is no context either.
    if (random == null) {
      return context == null ? SecureRandomHolder.getDefaultRandom()
          : SecureRandomHolder.getRandom(context);
    }
    return new JavaSecureRandomAdapter(random);
  }

  public static SecureRandom wrap(java.security.SecureRandom random) {
    return wrap(random, null);
  }

  @Override
  public void nextBytes(byte[] out) {
    random.nextBytes(out);
  }

  @Override
  public void nextBytes(byte[] out, int off, int len) {
    // Filling a temporary buffer of len bytes and copying it leaves out untouched outside [off,
    // off + len).
    byte[] b = new byte[len];
    random.nextBytes(b);
    System.arraycopy(b, 0, out, off, len);
  }

  @Override
  public void setSeed(byte[] seed) {
    random.setSeed(seed);
  }

  /** Adds fresh entropy; the wrapped generator keeps its own seed as well. */
  @Override
  public void autoseed() {
    // Draws 32 bytes from the entropy source. On a java.security.SecureRandom, setSeed adds to the
    // existing seed rather than replacing it.
    random.setSeed(EntropySources.getEntropySource().getEntropy(32));
  }

  @Override
  public void selfTest() {
  }

  @Override
  public SecureRandom newInstance() {
    // The new instance wraps a fresh default java.security.SecureRandom, not a copy of the wrapped
    // one.
    return new JavaSecureRandomAdapter(new java.security.SecureRandom());
  }

  @Override
  public void setAlgorithmParams(AlgInputParams params) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("Parameters not supported");
  }

  @Override
  public void setOperationalParameters(AlgInputParams params)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("Parameters not supported");
  }

  @Override
  public void clearSensitiveData() {
  }
}
