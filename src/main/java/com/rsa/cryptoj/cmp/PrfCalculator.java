package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.SecretKey;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The TLS pseudo-random function (RFC 2246 section 5 for TLS 1.0 and 1.1, RFC 5246 section 5 for
 * TLS 1.2) and the SSL 3.0 constants; the PRF is the module's TLS KDF.
 */
public final class PrfCalculator {

    public static final byte[] MASTER_SECRET_LABEL = "master secret".getBytes(StandardCharsets.US_ASCII);

    /** The SSL 3.0 salts "A", "BB", "CCC", ... used by the master secret and key block. */
    public static final byte[][] ssl3Pads = new byte[10][];

    static {
        for (int i = 0; i < ssl3Pads.length; i++) {
            ssl3Pads[i] = new byte[i + 1];
            Arrays.fill(ssl3Pads[i], (byte) ('A' + i));
        }
    }

    private PrfCalculator() {
    }

    public static byte[] combineRandoms(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /**
     * PRF(secret, label, seed) of bits / 8 bytes, by the module's TLS KDF: from version 771 (TLS 1.2)
     * "TLS12/<hash>" ("SHA256" when null); below, "TLS10" (P_MD5 and P_SHA1 on the secret halves, XORed).
     */
    public static byte[] computePrf(int bits, byte[] secret, byte[] label, byte[] seed, int version,
            String prfHashAlg, FipsContext context, List<DeviceType> deviceTypes) {
        CryptoModule module = ModuleRegistry.getFirstAvailable(context, deviceTypes);
        KDF kdf = module.newKDF(version >= 771
                ? "TLS12/" + (prfHashAlg == null ? "SHA256" : prfHashAlg.replace("-", "")) : "TLS10");
        AlgInputParams params = module.newAlgInputParams();
        params.set("label", label);
        params.set("seed", seed);
        params.set("keyBits", bits);
        byte[] s = secret == null ? new byte[0] : secret;
        SecretKey key = module.getKeyBuilder().newSecretKey(s, 0, s.length);
        SecretKey out = null;
        try {
            out = kdf.generate(key, params);
            return out.getKeyData();
        } finally {
            key.clearSensitiveData();
            if (out != null) {
                out.clearSensitiveData();
            }
        }
    }
}
