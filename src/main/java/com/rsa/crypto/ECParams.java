package com.rsa.crypto;

/** Elliptic-curve domain parameters; the curve name is null for explicit curves. */
public interface ECParams extends DomainParams {
  String getCurveName();

  /**
   * h, where h times the base point order counts the points on the curve.
   */
  int getCofactor();

  /** The field prime; null over a binary field of getFieldSize() bits. */
  BigNum getPrime();

  /** The middle exponents of a binary field's reduction polynomial (1 or 3, descending); null over a prime field. */
  int[] getMidTerms();

  /**
   * Coefficients of y^2 = x^3 + ax + b over a prime field, or y^2 + xy = x^3 + ax^2 + b over a
   * binary field.
   */
  BigNum getA();

  BigNum getB();

  ECPoint getBase();

  /** The seed the curve was generated from, or null. */
  byte[] getCurveSeed();
}
