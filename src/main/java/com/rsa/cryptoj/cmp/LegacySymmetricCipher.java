/*
 * A password-based cipher built on PaddedSymmetricCipher that keeps its own salt. The salt is
 * taken from the spec when the cipher is made, and it can be replaced by generateSalt or setSalt.
 * It is then passed on in two places: getDERAlgorithmID writes it into the spec before encoding,
 * and getAlgParams adds it to the module parameters.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.util.Arrays;

/**
 * A password-based cipher: its key is a password, and the salt and iteration count go to the
 * module with the IV.
 */
public final class LegacySymmetricCipher extends PaddedSymmetricCipher {
    private static final int SALT_LENGTH = 8;
    private byte[] salt;

    public LegacySymmetricCipher(CryptoModule cryptoModule, SymmCipher cipher, CipherSpec spec)
            throws JSAFE_UnimplementedException {
        super(cryptoModule, cipher, spec);
        salt = spec.getSalt();
    }

    /** The PBE AlgorithmIdentifier carries the salt. */
    @Override
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        // The salt is written back into the spec so that a salt generated or set after
        // construction ends up in the encoded identifier.
        cipherSpec.setSalt(salt);
        return super.getDERAlgorithmID();
    }

    @Override
    public void generateSalt(java.security.SecureRandom sr) throws JSAFE_InvalidUseException {
        if (sr == null) {
            throw new JSAFE_InvalidUseException("Salt generation needs a random object.");
        }
        salt = new byte[SALT_LENGTH];
        sr.nextBytes(salt);
    }

    @Override
    public void setSalt(byte[] value, int offset, int length) {
        // The given range is copied, so later changes to the caller's array do not change the
        // salt.
        salt = Arrays.copyOfRange(value, offset, offset + length);
    }

    @Override
    public byte[] getSalt() {
        return Cloner.copy(salt);
    }

    @Override
    protected AlgInputParams getAlgParams() {
        AlgInputParams params = super.getAlgParams();
        if (salt != null) {
            // The module is given a copy, so it never holds this cipher's own salt array.
            params.set("salt", salt.clone());
        }
        return params;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        LegacySymmetricCipher c = (LegacySymmetricCipher) super.clone();
        // The clone gets its own salt array, so setting a salt on one copy leaves the other
        // unchanged.
        c.salt = Cloner.copy(salt);
        return c;
    }
}
