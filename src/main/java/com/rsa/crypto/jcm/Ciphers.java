package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

/**
 * Cipher factory of the module. Names: "<ALG>/<MODE>/<PAD>", "RC4", "ChaCha20", "ChaCha20-Poly1305",
 * "PBE/<scheme>/<digest>/<cipher name>" (SymmCiphers.Pbe), "AESKeyWrapRFC3394", "AESKeyWrapRFC5649",
 * "RSA/<padding>", "RSA/KEMKWS/SSKDF/<digest>/<wrap>" and "ECIES/<cipher>[/<digest>]".
 */
final class Ciphers {
  private Ciphers() {
  }

  static SymmCipher newSymmetricCipher(JcmModule module, String alg) {
    String[] p = alg.split("/");
    // For example, "PBE/PBKDF2/SHA256/AES/CBC/PKCS5Padding" gives scheme PBKDF2, digest SHA256 and
    // base "AES/CBC/PKCS5Padding".
    if (p.length >= 4 && "PBE".equals(p[0])) {
      String base = String.join("/", Arrays.copyOfRange(p, 3, p.length));
      // The inner cipher must be an Engine, so that Pbe can drive it through begin.
      return new SymmCiphers.Pbe(module, alg, p[1], p[2], (Engine) newSymmetricCipher(module, base));
    }
    // One-part names such as RC4, ChaCha20 or ChaCha20-Poly1305 carry no mode or padding.
    if (p.length == 1) {
      return new SymmCiphers.Stream(module, alg);
    }
    if (p.length == 3) {
      return new SymmCiphers.Block(module, alg, p[0], p[1], p[2]);
    }
    // Two-part names, and names of four or more parts without a PBE prefix, end here.
    throw new NoSuchAlgorithmException("Unknown cipher " + alg);
  }

  static Cipher newAsymmetricCipher(JcmModule module, String alg) {
    String[] p = alg.split("/");
    // Tested before the plain RSA case, which would otherwise take every RSA name; the wrap name
    // may itself contain slashes.
    if (p.length >= 5 && "RSA".equals(p[0]) && "KEMKWS".equals(p[1]) && "SSKDF".equals(p[2])) {
      return new RsaCiphers.Kem(module, alg, p[3], String.join("/", Arrays.copyOfRange(p, 4, p.length)));
    }
    if ("RSA".equals(p[0])) {
      return new RsaCiphers.Rsa(module, alg, p);
    }
    if ("ECIES".equals(p[0]) && (p.length == 2 || p.length == 3)) {
      // Without a digest part, ECIES uses SHA1.
      return new Ecies(module, alg, p[1], p.length == 3 ? p[2] : "SHA1");
    }
    throw new NoSuchAlgorithmException("Unknown cipher " + alg);
  }

  static Cipher newKeyWrapCipher(JcmModule module, String alg) {
    return new SymmCiphers.Wrap(module, alg);
  }

  /** One running operation over the engine's current key and parameters. */
  abstract static class Proc {
    abstract int update(byte[] in, int off, int len, byte[] out, int outOff);

    /**
     * Engine.doFinal turns InvalidCipherTextException into BadPaddingException.
     */
    abstract int doFinal(byte[] out, int outOff) throws InvalidCipherTextException;

    /** The output of doFinal after len more input bytes, or -1 when that length is refused. */
    abstract int outputSize(int len);

    /**
     * Engine.updateAAD does not catch this, so the IllegalStateException reaches the caller
     * unchanged.
     */
    void aad(byte[] in, int off, int len) {
      throw new IllegalStateException("This cipher takes no additional authenticated data");
    }
  }

  /** The whole message (and the AAD, or null) transformed at once. */
  interface Fn {
    byte[] apply(byte[] in, byte[] aad) throws InvalidCipherTextException;
  }

  /** A Proc that collects the input (and any AAD) and transforms it in doFinal. */
  static final class Whole extends Proc {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final ByteArrayOutputStream aad;
    private final Fn fn;
    private final IntUnaryOperator size;

    /**
     * When takesAad is false, aad stays null and aad() refuses input through the base class.
     */
    Whole(Fn fn, IntUnaryOperator size, boolean takesAad) {
      this.fn = fn;
      this.size = size;
      this.aad = takesAad ? new ByteArrayOutputStream() : null;
    }

    @Override
    int update(byte[] in, int off, int len, byte[] out, int outOff) {
      // Nothing is output before doFinal, so this always returns 0 and out must hold the whole
      // result at doFinal.
      buf.write(in, off, len);
      return 0;
    }

    @Override
    void aad(byte[] in, int off, int len) {
      // super.aad always throws, so the write below runs only when aad is set.
      if (aad == null) {
        super.aad(in, off, len);
      }
      aad.write(in, off, len);
    }

    @Override
    int doFinal(byte[] out, int outOff) throws InvalidCipherTextException {
      // buf is never reset; Engine drops this Proc at doFinal and starts a new one for the next
      // message.
      byte[] in = buf.toByteArray();
      byte[] r = fn.apply(in, aad == null ? null : aad.toByteArray());
      // The input copy is wiped once fn has returned.
      Util.wipe(in);
      // out needs r.length bytes from outOff; outputSize reports that length beforehand.
      System.arraycopy(r, 0, out, outOff, r.length);
      return r.length;
    }

    @Override
    int outputSize(int len) {
      // Counts the buffered bytes too: with 10 bytes buffered and len 6, size is asked for 16.
      return size.applyAsInt(buf.size() + len);
    }
  }

  /**
   * Base of every cipher: keeps the key (converted at init, so the caller may wipe its key object), the
   * parameters and the running Proc; after doFinal the next call restarts with the same key and parameters.
   */
  abstract static class Engine implements SymmCipher {
    final JcmModule module;
    final String alg;
    boolean enc;
    Object key;
    AlgorithmParams params;
    SecureRandom rnd;
    /** The parameters reported by getAlgorithmParams. */
    Params.Input effective;
    /** An IV or nonce made at init, kept for restarts (see oneUseNonce). */
    byte[] generated;
    private Proc proc;

    Engine(JcmModule module, String alg) {
      this.module = module;
      this.alg = alg;
    }

    /** The key in the form start() uses; throws InvalidKeyException if it does not suit. */
    abstract Object toKey(Key key);

    /** A new operation from enc, key, params and rnd; fills effective. */
    abstract Proc start();

    /** Starts with the given state; used by the engines that drive another one. */
    final Proc begin(boolean encrypt, Object k, AlgorithmParams p, SecureRandom r) {
      // Used by init, reInit and the restart in proc(), so all three start from the same state.
      enc = encrypt;
      key = k;
      params = p;
      rnd = r;
      // A fresh Input for each start, so getAlgorithmParams shows only this start.
      effective = new Params.Input();
      return start();
    }

    @Override
    public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
      // The mode is checked before anything is cleared, so a wrong mode leaves the earlier state
      // untouched.
      if (mode != 1 && mode != 2) {
        throw new InvalidAlgorithmParameterException("Mode must be 1 (encrypt) or 2 (decrypt)");
      }
      // Wipes the earlier key and any generated IV before the new key is taken.
      clearSensitiveData();
      enc = mode == 1;
      Object k = toKey(key);
      try {
        proc = begin(enc, k, params, random);
      } catch (RuntimeException e) {
        clearSensitiveData();
        throw e;
      }
    }

    @Override
    public void reInit(AlgorithmParams params) {
      checkInit();
      // Dropping the kept IV lets ivOrNew make a fresh one when the new params name none.
      Util.wipe(generated);
      generated = null;
      proc = begin(enc, key, params, rnd);
    }

    private void checkInit() {
      if (key == null) {
        throw new IllegalStateException("Cipher not initialized");
      }
    }

    private Proc proc() {
      checkInit();
      // After doFinal the next call restarts here with the same key, params and random, and,
      // outside one-use-nonce modes, the same generated IV.
      if (proc == null) {
        proc = begin(enc, key, params, rnd);
      }
      return proc;
    }

    /** The random given at init, or the module's shared one. */
    SecureRandom random() {
      return rnd != null ? rnd : module.config.random();
    }

    /** The named IV, or else one made of len random bytes when encrypting (kept for restarts). */
    byte[] ivOrNew(byte[] iv, int len) {
      if (iv != null) {
        return iv;
      }
      // Decryption cannot make up an IV; it must come from the encrypting side, for example
      // through getAlgorithmParams.
      if (!enc) {
        throw new InvalidAlgorithmParameterException("An IV is required to decrypt");
      }
      // Reused on later starts until reInit, clearSensitiveData or the doFinal of a one-use-nonce
      // mode drops it.
      if (generated == null) {
        generated = new byte[len];
        random().nextBytes(generated);
      }
      return generated;
    }

    @Override
    public int update(byte[] in, int off, int len, byte[] out, int outOff) {
      try {
        return proc().update(in, off, len, out, outOff);
      } catch (DataLengthException e) {
        throw new IllegalBlockSizeException(e.getMessage());
      }
    }

    @Override
    public void updateAAD(byte[] in, int off, int len) {
      proc().aad(in, off, len);
    }

    @Override
    public int doFinal(byte[] in, int off, int len, byte[] out, int outOff) {
      // A null or empty input skips update, so the call only finishes.
      int n = in == null || len == 0 ? 0 : update(in, off, len, out, outOff);
      // Final output follows what update wrote: if update returns 16, doFinal writes from outOff +
      // 16.
      return n + doFinal(out, outOff + n);
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
      Proc p = proc();
      // Cleared before finishing, so even a failed doFinal makes the next call start over.
      proc = null;
      try {
        return p.doFinal(out, outOff);
      } catch (InvalidCipherTextException e) {
        throw new BadPaddingException(e.getMessage());
      } catch (DataLengthException | IllegalStateException e) {
        throw new IllegalBlockSizeException(e.getMessage());
      } finally {
        // In finally, so a GCM or ChaCha20 nonce made here is dropped even when doFinal fails.
        if (enc && oneUseNonce()) {
          Util.wipe(generated);
          generated = null;
        }
      }
    }

    /** True when a nonce made here must not serve a second encryption under the same key (GCM, ChaCha20). */
    boolean oneUseNonce() {
      return false;
    }

    @Override
    public int getOutputSize(int len) {
      // Before init there is no Proc, so the estimate is len plus one block.
      return key == null ? len + getBlockSize() : proc().outputSize(len);
    }

    @Override
    public int getBlockSize() {
      return 0;
    }

    @Override
    public int getFeedbackSize() {
      return 0;
    }

    @Override
    public int getMaxInputLen() {
      return Integer.MAX_VALUE;
    }

    @Override
    public boolean isIVRequired() {
      return false;
    }

    @Override
    public AlgorithmParams getAlgorithmParams() {
      if (effective == null) {
        throw new IllegalStateException("Cipher not initialized");
      }
      // A copy, so changes the caller makes do not reach the engine.
      return effective.clone();
    }

    @Override
    public String getAlg() {
      return alg;
    }

    @Override
    public CryptoModule getCryptoModule() {
      return module;
    }

    @Override
    public void clearSensitiveData() {
      // byte and char array keys are zeroed; key objects of other forms are only dropped.
      if (key instanceof byte[]) {
        Util.wipe((byte[]) key);
      } else if (key instanceof char[]) {
        Arrays.fill((char[]) key, '\0');
      }
      Util.wipe(generated);
      key = null;
      generated = null;
      proc = null;
      effective = null;
    }

    /** A copy that starts over from the current key and parameters. */
    @Override
    public Engine clone() {
      try {
        // super.clone shares params and rnd; key, generated and effective are copied below, so
        // wiping one engine leaves the other intact.
        Engine c = (Engine) super.clone();
        // The copy starts its own Proc on first use rather than sharing buffered input.
        c.proc = null;
        c.key = key instanceof byte[] ? ((byte[]) key).clone() : key instanceof char[] ? ((char[]) key).clone() : key;
        // An encrypting engine's one-use nonce is not copied, so the clone makes its own instead
        // of encrypting a second time under it.
        c.generated = enc && oneUseNonce() ? null : Util.copy(generated);
        c.effective = effective == null ? null : effective.clone();
        return c;
      } catch (CloneNotSupportedException e) {
        throw new CryptoException(e.toString());
      }
    }
  }

  /** A view of params with some names replaced (the rest read through). */
  static AlgInputParams with(AlgorithmParams params, Object... kv) {
    Params.Input over = new Params.Input();
    // kv alternates name and value: with(p, "iv", iv) overrides only "iv". An odd length throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < kv.length; i += 2) {
      over.set((String) kv[i], kv[i + 1]);
    }
    return new AlgInputParams() {
      @Override
      public Object get(String name) {
        Object v = over.get(name);
        // A null in the overlay reads through to params, so a name cannot be hidden by setting it
        // to null.
        return v != null ? v : Util.get(params, name);
      }

      @Override
      public void set(String name, Object value) {
        // Writes go to the overlay only; the wrapped params never change.
        over.set(name, value);
      }
    };
  }
}
