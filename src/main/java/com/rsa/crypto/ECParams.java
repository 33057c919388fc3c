package com.rsa.crypto;

/** Elliptic-curve domain parameters; the curve name is null for explicit curves. */
public interface ECParams extends DomainParams {
  String getCurveName();

  int getCofactor();
}
