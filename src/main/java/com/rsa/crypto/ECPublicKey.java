package com.rsa.crypto;

/** Elliptic-curve public key. */
public interface ECPublicKey extends PublicKey {
  /**
   * The point d times the base point of getParams().
   */
  ECPoint getPublicPoint();

  ECParams getParams();
}
