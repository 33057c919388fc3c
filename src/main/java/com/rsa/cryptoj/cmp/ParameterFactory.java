package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/** Creates the JSAFE_Parameters object of a DH, X9.42 DH, DSA or EC algorithm. */
public final class ParameterFactory {
    private ParameterFactory() {
    }

    /** Empty parameters; name is what the caller asked for, algorithm its resolved form. */
    public static JSAFE_Parameters create(String name, String algorithm, CryptoModule module)
            throws JSAFE_UnimplementedException {
        if (!algorithm.endsWith("DH") && !algorithm.equals("DSA") && !algorithm.startsWith("EC")) {
            throw new NoSuchAlgorithmException("No parameters for " + name);
        }
        return create(null, module, algorithm);
    }

    /** Parameters holding params (none when null); ECDH and ECDHC take EC parameters. */
    public static JSAFE_Parameters create(DomainParams params, CryptoModule module, String algorithm)
            throws JSAFE_UnimplementedException {
        if ("DH".equals(algorithm) || "X942DH".equals(algorithm)) {
            return params == null ? new DhParameters(module, algorithm) : new DhParameters(module, params, algorithm);
        } else if ("DSA".equals(algorithm) || algorithm.startsWith("EC")) {
            return new AsymmetricParameters(module, params, algorithm.startsWith("EC") ? "EC" : "DSA");
        }
        throw new JSAFE_UnimplementedException("No parameters for " + algorithm);
    }
}
