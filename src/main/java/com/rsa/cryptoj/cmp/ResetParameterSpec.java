package com.rsa.cryptoj.cmp;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Passed to an engine's init (or asked for as a parameter spec class) to wipe the engine's
 * sensitive state instead of initializing it.
 */
public final class ResetParameterSpec implements AlgorithmParameterSpec {
}
