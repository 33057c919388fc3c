package com.rsa.crypto;

/** A secret split into shares; the shares and their parameters come as an AlgInputParams. */
public interface SharedSecretKey extends SecretKey {
  /**
   * Cast to AlgInputParams to read the shares by name.
   */
  AlgorithmParams getSharedParams();
}
