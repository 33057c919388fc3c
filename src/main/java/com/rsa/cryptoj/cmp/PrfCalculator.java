package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The TLS pseudo-random function (RFC 2246 section 5 for TLS 1.0 and 1.1, RFC 5246 section 5 for
 * TLS 1.2) and the SSL 3.0 constants, computed with the module's HMAC.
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
     * PRF(secret, label, seed) of bits / 8 bytes. From version 771 (TLS 1.2) it is P_hash with the
     * given hash ("SHA-256" when null); below, P_MD5 and P_SHA1 on the two secret halves, XORed.
     */
    public static byte[] computePrf(int bits, byte[] secret, byte[] label, byte[] seed, int version,
            String prfHashAlg, FipsContext context, List<DeviceType> deviceTypes) {
        CryptoModule module = ModuleRegistry.getFirstAvailable(context, deviceTypes);
        byte[] key = secret == null ? new byte[0] : secret;
        byte[] labelSeed = combineRandoms(label, seed);
        int length = bits / 8;
        if (version >= 771) {
            String hash = prfHashAlg == null ? "SHA256" : prfHashAlg.replace("-", "");
            return pHash(module, hash, key, labelSeed, length);
        }
        int half = (key.length + 1) / 2;
        byte[] out = pHash(module, "MD5", Arrays.copyOfRange(key, 0, half), labelSeed, length);
        byte[] sha1 = pHash(module, "SHA1", Arrays.copyOfRange(key, key.length - half, key.length), labelSeed,
                length);
        for (int i = 0; i < length; i++) {
            out[i] ^= sha1[i];
        }
        return out;
    }

    /** P_hash(secret, seed): HMAC(secret, A(i) || seed) with A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
    private static byte[] pHash(CryptoModule module, String hash, byte[] secret, byte[] seed, int length) {
        MAC mac = module.newMAC("HMAC/" + hash);
        SecretKey key = module.getKeyBuilder().newSecretKey(secret, 0, secret.length, "HMAC");
        try {
            mac.init(key, null);
            byte[] out = new byte[length];
            byte[] a = seed;
            byte[] block = new byte[mac.getMacSize()];
            for (int off = 0; off < length; off += block.length) {
                mac.update(a, 0, a.length);
                a = new byte[block.length];
                mac.computeMac(a, 0);
                mac.update(a, 0, a.length);
                mac.update(seed, 0, seed.length);
                mac.computeMac(block, 0);
                System.arraycopy(block, 0, out, off, Math.min(block.length, length - off));
            }
            return out;
        } finally {
            mac.clearSensitiveData();
            key.clearSensitiveData();
        }
    }
}
