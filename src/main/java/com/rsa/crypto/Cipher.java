package com.rsa.crypto;

/** A cipher engine; mode 1 encrypts or wraps, 2 decrypts or unwraps. */
public interface Cipher extends Cloneable {
  /**
   * mode 1 or 2, anything else is refused; random may be null, and the module's engines then use
   * its shared generator.
   */
  void init(int mode, Key key, AlgorithmParams params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException;

  /** Returns the number of bytes written to out. */
  int update(byte[] in, int inOff, int len, byte[] out, int outOff);

  /**
   * Only for AEAD modes; the other engines throw IllegalStateException.
   */
  void updateAAD(byte[] in, int off, int len);

  /**
   * in may be null or len 0, in which case the call only finishes the operation.
   */
  int doFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
      throws BadPaddingException, IllegalBlockSizeException;

  int doFinal(byte[] out, int outOff) throws BadPaddingException, IllegalBlockSizeException;

  /** The output size for len more input bytes, or -1 if that length is not accepted. */
  int getOutputSize(int len);

  int getBlockSize();

  int getMaxInputLen();

  /** The parameters in use (an AlgInputParams holding e.g. "iv"). */
  AlgorithmParams getAlgorithmParams();

  String getAlg();

  CryptoModule getCryptoModule();

  void clearSensitiveData();

  Object clone();
}
