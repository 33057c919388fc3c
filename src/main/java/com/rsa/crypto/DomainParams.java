package com.rsa.crypto;

/** Domain parameters of an asymmetric algorithm; equal when their values are equal. */
public interface DomainParams extends AlgorithmParams {
  BigNum getOrder();

  int getFieldSize();
}
