package com.rsa.cryptoj.cmp;

/**
 * The result of performing a revocation check.
 * 
 */
class RevocationResult {
    final int status;

    final String message;

    final AlgorithmId algorithmId;

    /**
     * status holds one of the RevocationChecker STATUS constants.
     */
    RevocationResult(int status, String message, AlgorithmId algorithmId) {
        this.status = status;
        this.message = message;
        this.algorithmId = algorithmId;
    }
}
