/*
 * Reuses the Rc2Cipher flow for RC5 with RC5ParameterSpec as the split spec. ivOf checks the word
 * size before handing back the IV, and setOwn puts the round count in the params under rounds. The
 * inherited 8-byte block equals two 32-bit words.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.RC5ParameterSpec;

/** Cipher "RC5" (32-bit words); an RC5ParameterSpec gives the IV and the number of rounds. */
public final class Rc5Cipher extends Rc2Cipher {

    public Rc5Cipher(FipsContext config, List<DeviceType> deviceTypes) {
        super("RC5", RC5ParameterSpec.class, config, deviceTypes);
    }

    @Override
    byte[] ivOf(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // Runs inside createInputParams before the base call, so a spec with 64-bit words fails
        // init before any params are built.
        if (((RC5ParameterSpec) spec).getWordSize() != 32) {
            throw new InvalidAlgorithmParameterException("Only 32-bit words are supported.");
        }
        return ((RC5ParameterSpec) spec).getIV();
    }

    @Override
    void setOwn(AlgInputParams p, AlgorithmParameterSpec spec) {
        // A spec with 12 rounds sets rounds = 12; its IV has already gone to the base through
        // ivOf.
        p.set("rounds", ((RC5ParameterSpec) spec).getRounds());
    }
}
