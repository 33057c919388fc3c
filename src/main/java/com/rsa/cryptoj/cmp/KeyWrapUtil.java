package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.DESedeWrapEngine;
import org.bouncycastle.crypto.engines.RC2WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The CMS key wraps of RFC 3217: RC2 key wrap (written with 128 effective key bits, RC2 version 58)
 * and Triple-DES key wrap.
 */
final class KeyWrapUtil {

    /** The effective key bits that RC2 version 58 stands for. */
    private static final int RC2_WRAP_BITS = 128;

    private KeyWrapUtil() {
    }

    /** RC2-wraps key under kek. */
    static byte[] wrap(final byte[] kek, final byte[] key, final SecureRandom random, final FipsContext context) {
        final Wrapper w = new RC2WrapEngine();
        w.init(true, new ParametersWithRandom(new RC2Parameters(kek, RC2_WRAP_BITS), random));
        return w.wrap(key, 0, key.length);
    }

    /** Unwraps a Triple-DES-wrapped key. */
    static byte[] unwrap(final byte[] wrapped, final byte[] kek, final FipsContext context) throws CMSException {
        return unwrap(new DESedeWrapEngine(), new KeyParameter(kek), wrapped);
    }

    /** Unwraps an RC2-wrapped key with the given effective key bits. */
    static byte[] unwrapRc2(final byte[] wrapped, final byte[] kek, final int effectiveBits, final FipsContext context)
            throws CMSException {
        return unwrap(new RC2WrapEngine(), new RC2Parameters(kek, effectiveBits), wrapped);
    }

    private static byte[] unwrap(final Wrapper w, final CipherParameters kek, final byte[] wrapped)
            throws CMSException {
        try {
            w.init(false, kek);
            return w.unwrap(wrapped, 0, wrapped.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new CMSException(e);
        }
    }
}
