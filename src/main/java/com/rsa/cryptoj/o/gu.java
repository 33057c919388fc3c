package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.cryptoj.cmp.AbstractBlockCipher;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/** Cipher "RC2"; an RC2ParameterSpec gives the IV and the effective key bits. */
public final class gu extends AbstractBlockCipher {

    public gu(FipsContext config, List<DeviceType> deviceTypes) {
        super("RC2", config, deviceTypes, null);
    }

    @Override
    protected int getBlockSize() {
        return 8;
    }

    @Override
    protected AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (!(params instanceof RC2ParameterSpec)) {
            return super.createInputParams(key, params, random);
        }
        RC2ParameterSpec spec = (RC2ParameterSpec) params;
        AlgInputParams p = super.createInputParams(key, spec.getIV() == null ? null : new IvParameterSpec(spec.getIV()),
                random);
        // ECB makes no parameters of its own
        p = p == null ? module.newAlgInputParams() : p;
        p.set("effectiveKeyBits", spec.getEffectiveKeyBits());
        return p;
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(RC2ParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            super.engineInit(opmode, key, params, random);
        }
    }
}
