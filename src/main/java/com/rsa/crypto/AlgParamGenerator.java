package com.rsa.crypto;

/** Generates domain parameters ("primeLen", "subprimeLen", "digest"). */
public interface AlgParamGenerator {
  /**
   * Must precede generate; random supplies the randomness for the search.
   */
  void initGen(AlgInputParams params, SecureRandom random)
      throws InvalidAlgorithmParameterException;

  AlgorithmParams generate();
}
