/*
 * Runs RC2, and through the Rc5Cipher subclass also RC5, as an 8-byte block cipher on
 * AbstractBlockCipher, with its own handling for the cipher's parameter spec. When init brings a
 * spec of specClass, createInputParams splits it. The IV, fetched through the ivOf hook, goes to
 * the base as an IvParameterSpec, and the remaining field is added by the setOwn hook. Any other
 * spec, or none, is left wholly to the base.
 */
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

/** Cipher "RC2"; an RC2ParameterSpec gives the IV and the effective key bits. Rc5Cipher takes the same steps. */
public class Rc2Cipher extends AbstractBlockCipher {

    /**
     * The spec type that gets the split handling; a subclass passes its own and overrides ivOf and
     * setOwn, since both hooks cast to it.
     */
    private final Class<? extends AlgorithmParameterSpec> specClass;

    public Rc2Cipher(FipsContext config, List<DeviceType> deviceTypes) {
        this("RC2", RC2ParameterSpec.class, config, deviceTypes);
    }

    Rc2Cipher(String alg, Class<? extends AlgorithmParameterSpec> specClass, FipsContext config,
            List<DeviceType> deviceTypes) {
        super(alg, config, deviceTypes, null);
        this.specClass = specClass;
    }

    @Override
    protected int getBlockSize() {
        return 8;
    }

    /** The IV of the cipher's own spec, or null. */
    byte[] ivOf(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        return ((RC2ParameterSpec) spec).getIV();
    }

    /** Sets the parameter of the cipher's own spec besides the IV. */
    void setOwn(AlgInputParams p, AlgorithmParameterSpec spec) {
        p.set("effectiveKeyBits", ((RC2ParameterSpec) spec).getEffectiveKeyBits());
    }

    @Override
    protected AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // isInstance is false for null too, so init without a spec also goes straight to the base.
        if (!specClass.isInstance(params)) {
            return super.createInputParams(key, params, random);
        }
        // The hooks cast without checking, which holds only because of the isInstance test above.
        byte[] iv = ivOf(params);
        // Example: RC2ParameterSpec(40, iv) gives the base an IvParameterSpec of that IV, while
        // RC2ParameterSpec(40) has no IV, so the base gets null.
        AlgInputParams p = super.createInputParams(key, iv == null ? null : new IvParameterSpec(iv), random);
        // ECB makes no parameters of its own
        p = p == null ? module.newAlgInputParams() : p;
        // Runs last, so the field lands on whichever object came out above, the base's or the
        // fresh one; effective key bits 40 become effectiveKeyBits = 40.
        setOwn(p, params);
        return p;
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            // Turns the parameters into the cipher's own spec so that the spec overload, and with
            // it createInputParams, handles them; null parameters pass on as a null spec.
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(specClass), random);
        } catch (InvalidParameterSpecException e) {
            // Parameters that can't be read as specClass go to the base's AlgorithmParameters
            // handling instead.
            super.engineInit(opmode, key, params, random);
        }
    }
}
