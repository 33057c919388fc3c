package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** Given to a PKCS#11 generator or cipher, closes the session it opened. */
public class PKCS11CloseSessionParameterSpec implements AlgorithmParameterSpec {
}
