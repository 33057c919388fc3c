package com.rsa.crypto;

/** Marker for anything passed as algorithm parameters. */
public interface AlgorithmParams {
}
