package com.rsa.crypto;

/** Prime p, sub-prime q and generator g. */
public interface PQGParams extends DomainParams {
  BigNum getP();

  /**
   * May be null for DH parameters built without q.
   */
  BigNum getQ();

  BigNum getG();
}
