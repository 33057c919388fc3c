package com.rsa.crypto;

/** Domain parameters of an asymmetric algorithm; their hashCode() depends on their values only. */
public interface DomainParams extends AlgorithmParams {
  /**
   * The subgroup order: q for PQG parameters, the base point order n for a curve.
   */
  BigNum getOrder();

  int getFieldSize();
}
