/*
 * Combines several AlgorithmChecks into one: each check method passes the algorithm name to every
 * added policy in the order the policies were added. An exception thrown by one policy leaves the
 * loop at once, so later policies are not consulted for that call, and with no policies added
 * every check returns normally. The policies array starts with three slots and doubles when full,
 * while count marks how many of its leading slots hold policies.
 */
package com.rsa.cryptoj.cmp;

/**
 * Runs each check against all added policies.
 */
class CompositeFipsPolicy implements AlgorithmChecks {

  /** The policies. */
  private AlgorithmChecks[] policies = new AlgorithmChecks[3];

  /** The count. */
  private int count;

  /**
   * Adds a policy, growing the array when full.
   * 
   * @param toggle the policy
   */
  public void addPolicy(AlgorithmChecks toggle) {
    // The array is full when count reaches its length: the fourth add grows three slots to six,
    // and the seventh add grows six to twelve.
    if (count == policies.length) {
      AlgorithmChecks[] copy = policies;
      policies = new AlgorithmChecks[policies.length * 2];
      // Copies every old slot to the front of the larger array, so the policy stored next at index
      // count lands just past them.
      System.arraycopy(copy, 0, policies, 0, copy.length);
    }
    // Stores and then increments, so count always equals the number of filled slots; a null
    // argument is stored as given and is only reached when a check runs.
    policies[count++] = toggle;
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkMacAlgorithm(java.lang.String)
   */
  @Override
  public void checkMacAlgorithm(String name) {
    // Bounded by count rather than the array length, because slots past count are still null after
    // growth.
    for (int i = 0; i < count; i++) {
      policies[i].checkMacAlgorithm(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkDigestAlgorithm(java.lang.String)
   */
  @Override
  public void checkDigestAlgorithm(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkDigestAlgorithm(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSymmetricCipher(java.lang.String)
   */
  @Override
  public void checkSymmetricCipher(String name) {
    // Same forwarding as the other checks; the first policy to throw ends the call.
    for (int i = 0; i < count; i++) {
      policies[i].checkSymmetricCipher(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkEciesAlgorithm(java.lang.String)
   */
  @Override
  public void checkEciesAlgorithm(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkEciesAlgorithm(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyWrap(java.lang.String)
   */
  @Override
  public void checkKeyWrap(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkKeyWrap(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyAgreement(java.lang.String)
   */
  @Override
  public void checkKeyAgreement(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkKeyAgreement(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSignatureAlgorithm(java.lang.String)
   */
  @Override
  public void checkSignatureAlgorithm(String name) {
    // Each policy sees the unmodified name and splits or inspects it itself.
    for (int i = 0; i < count; i++) {
      policies[i].checkSignatureAlgorithm(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyDerivation(java.lang.String)
   */
  @Override
  public void checkKeyDerivation(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkKeyDerivation(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkAsymmetricCipher(java.lang.String)
   */
  @Override
  public void checkAsymmetricCipher(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkAsymmetricCipher(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkPasswordBasedKey(java.lang.String)
   */
  @Override
  public void checkPasswordBasedKey(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkPasswordBasedKey(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkRandomGenerator(java.lang.String)
   */
  @Override
  public void checkRandomGenerator(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkRandomGenerator(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyPairGenerator(java.lang.String)
   */
  @Override
  public void checkKeyPairGenerator(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkKeyPairGenerator(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSecretKeyGenerator(java.lang.String)
   */
  @Override
  public void checkSecretKeyGenerator(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkSecretKeyGenerator(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkSignatureScheme(java.lang.String)
   */
  @Override
  public void checkSignatureScheme(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkSignatureScheme(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkEncoding(java.lang.String)
   */
  @Override
  public void checkEncoding(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkEncoding(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkKeyEncoding(java.lang.String)
   */
  @Override
  public void checkKeyEncoding(String name) {
    for (int i = 0; i < count; i++) {
      policies[i].checkKeyEncoding(name);
    }
  }

  /*
   * @see com.rsa.cryptoj.cmp.AlgorithmChecks#checkParameterGenerator(java.lang.String)
   */
  @Override
  public void checkParameterGenerator(String name) {
    for (int i = 0; i < count; i++) {
      // Last of the forwarding checks; an added policy takes part in every check kind, including
      // this one.
      policies[i].checkParameterGenerator(name);
    }
  }
}
