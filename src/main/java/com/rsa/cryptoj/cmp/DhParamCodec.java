package com.rsa.cryptoj.cmp;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;

import java.util.ArrayList;
import java.util.List;

/**
 * DH parameters as byte arrays: {p, g, privateValueBits} for "DH" (PKCS #3) and
 * {p, g, q[, j[, seed, counter]]} for X9.42, where an empty j stands for none.
 */
public final class DhParamCodec {
    private DhParamCodec() {
    }

    public static DomainParams toDomainParams(String algorithm, byte[][] data, KeyBuilder kb)
            throws InvalidAlgorithmParameterException {
        if ("DH".equals(algorithm)) {
            // Data must hold at least three entries. data[2] is the private value length in bits.
            return kb.newDHParams(data[0], data[1], null, ByteUtils.toInt(data[2]));
        }
        // An empty j is treated as none, matching what toParameterData writes.
        return kb.newDHParams(data[0], data[1], data[2], data.length > 3 && data[3].length > 0 ? data[3] : null,
                data.length > 4 ? data[4] : null, data.length > 5 ? ByteUtils.toInt(data[5]) : 0);
    }

    /**
     * For "DH" the private value length is the parameters' own, or the size of q when they carry
     * one (parameters made by the DSA generator).
     */
    public static byte[][] toParameterData(String algorithm, DomainParams params) {
        PQGParams pqg = (PQGParams) params;
        DHParams dh = params instanceof DHParams ? (DHParams) params : null;
        List<byte[]> data = new ArrayList<>();
        data.add(pqg.getP().toOctetString());
        data.add(pqg.getG().toOctetString());
        if ("DH".equals(algorithm)) {
            // For example, generator parameters with a 256-bit q and no exponent length give 256.
            // Without q the value is 0.
            int bits = dh != null && dh.getMaxExponentLen() > 0 ? dh.getMaxExponentLen()
                    : pqg.getQ() == null ? 0 : pqg.getQ().getBitLength();
            data.add(ByteUtils.intToBytes(bits));
        } else {
            // The X9.42 form requires q.
            data.add(pqg.getQ().toOctetString());
            BigNum j = dh == null ? null : dh.getJ();
            // An empty j is written whenever a seed follows, so the seed and counter always sit at
            // indexes 4 and 5.
            if (j != null || dh != null && dh.getSeed() != null) {
                data.add(j == null ? new byte[0] : j.toOctetString());
            }
            if (dh != null && dh.getSeed() != null) {
                data.add(dh.getSeed());
                data.add(ByteUtils.intToBytes(dh.getCounter()));
            }
        }
        return data.toArray(new byte[0][]);
    }
}
