/*
 * Supplies password-based HMAC engines with their key and derivation input. toKeyHandle hands the
 * password key to the module in its key form, and toParams collects the salt and iteration count
 * the module derives with. The nested classes only name the module algorithm, PBMHMAC or
 * PKCS12HMAC with a digest, and pass no module of their own.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.AlgInputParams;
import com.rsa.cryptoj.cmp.MacEngine;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.KeyHandle;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The password-based HMAC services (PBM and PKCS#12): a password key, with the salt and iteration count of a
 * PBEParameterSpec or else of the PBE key.
 */
public abstract class PbeHmacMac extends MacEngine {

    PbeHmacMac(final String alg, final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
        super(alg, ctx, devs, cm);
    }

    @Override
    protected KeyHandle toKeyHandle(final Key key) throws InvalidKeyException {
        return KeyHandle.fromPbeKey(key, context, deviceTypes);
    }

    @Override
    protected AlgInputParams toParams(final Key key, final AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        byte[] salt;
        int iterations;
        // A PBEParameterSpec wins over any salt in the key, and its nested parameter spec, if any,
        // is not read.
        if (params instanceof PBEParameterSpec) {
            salt = ((PBEParameterSpec) params).getSalt();
            iterations = ((PBEParameterSpec) params).getIterationCount();
        } else if (params == null && key instanceof PBEKey && ((PBEKey) key).getSalt() != null) {
            salt = ((PBEKey) key).getSalt();
            iterations = ((PBEKey) key).getIterationCount();
        } else {
            throw new InvalidAlgorithmParameterException("A PBEParameterSpec is required.");
        }
        // Only salt and count go to the module; no key length or IV is set for a MAC.
        AlgInputParams p = module.newAlgInputParams();
        p.set("salt", salt);
        p.set("iterCount", iterations);
        return p;
    }

    public static final class PBMHmacSHA1 extends PbeHmacMac {
        public PBMHmacSHA1(final FipsContext ctx, final List<DeviceType> devs) {
            super("PBMHMAC/SHA1", ctx, devs, null);
        }
    }

    public static final class HmacPKCS12PBESHA1 extends PbeHmacMac {
        public HmacPKCS12PBESHA1(final FipsContext ctx, final List<DeviceType> devs) {
            super("PKCS12HMAC/SHA1", ctx, devs, null);
        }
    }

    public static final class HmacPKCS12PBESHA224 extends PbeHmacMac {
        public HmacPKCS12PBESHA224(final FipsContext ctx, final List<DeviceType> devs) {
            super("PKCS12HMAC/SHA224", ctx, devs, null);
        }
    }

    public static final class HmacPKCS12PBESHA256 extends PbeHmacMac {
        public HmacPKCS12PBESHA256(final FipsContext ctx, final List<DeviceType> devs) {
            super("PKCS12HMAC/SHA256", ctx, devs, null);
        }
    }

    public static final class HmacPKCS12PBESHA384 extends PbeHmacMac {
        public HmacPKCS12PBESHA384(final FipsContext ctx, final List<DeviceType> devs) {
            super("PKCS12HMAC/SHA384", ctx, devs, null);
        }
    }

    public static final class HmacPKCS12PBESHA512 extends PbeHmacMac {
        public HmacPKCS12PBESHA512(final FipsContext ctx, final List<DeviceType> devs) {
            super("PKCS12HMAC/SHA512", ctx, devs, null);
        }
    }
}
