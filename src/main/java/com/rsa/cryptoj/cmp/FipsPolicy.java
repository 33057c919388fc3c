package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

import java.security.InvalidAlgorithmParameterException;

/**
* FIPS140 policy checks on algorithms, parameters and keys.
*/
public interface FipsPolicy extends AlgorithmChecks {

  /**
   * Validate rsa params.
   *
   * @param params the params
   * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
   */
  void validateRsaParams(AlgInputParams params) throws InvalidAlgorithmParameterException;

  /**
   * Validate dh params.
   *
   * @param params the params
   * @throws InvalidAlgorithmParameterException the invalid algorithm parameter exception
   */
  void validateDhParams(AlgInputParams params) throws InvalidAlgorithmParameterException;

  /**
   * Check signing key.
   *
   * @param key the key
   */
  void checkSigningKey(PrivateKey key);

  /**
   * Check private key strength.
   *
   * @param key the key
   */
  void checkPrivateKeyStrength(PrivateKey key);

  /**
   * Check public key strength.
   *
   * @param key the key
   */
  void checkPublicKeyStrength(PublicKey key);

  /**
   * Check secret key.
   *
   * @param key the key
   */
  void checkSecretKey(SecretKey key);

  /**
   * Check the use of SHA1 digests
   *
   * @param name
   *          the name provide for the algorithm
   */
  void checkSha1Digest(String name);

  /**
   * Creates the context.
   *
   * @return the FIPS140 context
   */
  FipsContext createContext();
}
