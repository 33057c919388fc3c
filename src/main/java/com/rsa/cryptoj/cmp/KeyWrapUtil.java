/*
 * Wraps and unwraps content-encryption keys with a two-pass CBC scheme. In the first pass the
 * padded key and its 8-byte SHA-1 check value are encrypted under a random IV, and that IV is put
 * in front. In the second pass the whole result is byte-reversed and encrypted again under the
 * fixed IV2. Unwrapping runs the same steps backwards and compares the check value. Each pass
 * builds a fresh module cipher through cbc, and icv takes its digest from the same context.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.cms.CMSException;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The CMS key wraps of RFC 3217 over the module's CBC ciphers: RC2 key wrap (written with 128 effective
 * key bits, RC2 version 58) and Triple-DES key wrap.
 */
final class KeyWrapUtil {

    /** The effective key bits that RC2 version 58 stands for. */
    private static final int RC2_WRAP_BITS = 128;

    /** The IV of the second encryption pass. */
    private static final byte[] IV2 = {0x4a, (byte) 0xdd, (byte) 0xa2, 0x2c, 0x79, (byte) 0xe8, 0x21, 0x05};

    private KeyWrapUtil() {
    }

    /** RC2-wraps key under kek: its length byte, the key and random padding to whole blocks. */
    static byte[] wrap(final byte[] kek, final byte[] key, final SecureRandom random, final FipsContext context) {
        // The buffer is rounded up to whole 8-byte blocks and always has room for the length byte.
        // A 16-byte key gives (16 + 8) / 8 * 8 = 24 bytes: 1 length byte, 16 key bytes and 7
        // padding bytes. A 5-byte key gives 8 bytes.
        final byte[] lcek = new byte[(key.length + 8) / 8 * 8];
        final byte[] iv = new byte[8];
        // The whole buffer is filled with random bytes before the length and the key are copied
        // over its start, so only the tail is left as random padding.
        random.nextBytes(lcek);
        random.nextBytes(iv);
        lcek[0] = (byte) key.length;
        System.arraycopy(key, 0, lcek, 1, key.length);
        // The random IV is put in front of the ciphertext so that the unwrap can read it back from
        // the first 8 bytes after the second pass is undone.
        final byte[] temp = concat(iv, cbc("RC2", true, kek, RC2_WRAP_BITS, iv, concat(lcek, icv(lcek, context)), context));
        return cbc("RC2", true, kek, RC2_WRAP_BITS, IV2, reverse(temp), context);
    }

    /** Unwraps a Triple-DES-wrapped key. */
    static byte[] unwrap(final byte[] wrapped, final byte[] kek, final FipsContext context) throws CMSException {
        return unwrap("DESede", wrapped, kek, 0, context);
    }

    /** Unwraps an RC2-wrapped key with the given effective key bits. */
    static byte[] unwrapRc2(final byte[] wrapped, final byte[] kek, final int effectiveBits, final FipsContext context)
            throws CMSException {
        final byte[] lcek = unwrap("RC2", wrapped, kek, effectiveBits, context);
        // The length byte is read unsigned and must fit in the bytes after it. With a 24-byte
        // lcek, any value up to 23 is accepted.
        if (lcek.length == 0 || (lcek[0] & 0xff) > lcek.length - 1) {
            throw new CMSException("Wrapped key length is invalid");
        }
        return Arrays.copyOfRange(lcek, 1, 1 + (lcek[0] & 0xff));
    }

    private static byte[] unwrap(final String alg, final byte[] wrapped, final byte[] kek, final int bits,
            final FipsContext context) throws CMSException {
        try {
            // These steps undo the second pass: decrypt under IV2, then reverse the bytes. After
            // that, the first 8 bytes are the first pass's IV and the rest is its ciphertext.
            final byte[] temp = reverse(cbc(alg, false, kek, bits, IV2, wrapped, context));
            final byte[] cekIcv = cbc(alg, false, kek, bits, Arrays.copyOf(temp, 8),
                    Arrays.copyOfRange(temp, 8, temp.length), context);
            // The last 8 bytes are the check value, and everything before them is the padded key
            // that the check value must match.
            final byte[] cek = Arrays.copyOf(cekIcv, cekIcv.length - 8);
            if (!Arrays.equals(icv(cek, context), Arrays.copyOfRange(cekIcv, cek.length, cekIcv.length))) {
                throw new CMSException("Checksum inside the wrapped key is invalid");
            }
            return cek;
        } catch (RuntimeException e) {
            throw new CMSException(e);
        }
    }

    /** alg/CBC/NoPad of the module over data (whole blocks). */
    private static byte[] cbc(final String alg, final boolean encrypt, final byte[] kek, final int bits, final byte[] iv,
            final byte[] data, final FipsContext context) {
        // The one-element array receives the module the cipher was taken from. The IV parameters
        // and the KEK key are then built in that same module.
        final CryptoModule[] module = new CryptoModule[1];
        final SymmCipher c = CipherFactory.newSymmetricCipher(alg + "/CBC/NoPad", context, CipherType.DEFAULT_DEVICES, module);
        final AlgInputParams params = module[0].newAlgInputParams();
        params.set("iv", iv);
        // A bits value of 0, as passed for Triple-DES, leaves effectiveKeyBits unset.
        if (bits > 0) {
            params.set("effectiveKeyBits", bits);
        }
        c.init(encrypt ? 1 : 2, module[0].getKeyBuilder().newSecretKey(kek, 0, kek.length, alg), params, null);
        // With no padding the output is the same length as the input. It is trimmed to the count
        // that doFinal returns.
        final byte[] out = new byte[data.length];
        return Arrays.copyOf(out, c.doFinal(data, 0, data.length, out, 0));
    }

    /** The first 8 bytes of the SHA-1 digest. */
    private static byte[] icv(final byte[] data, final FipsContext context) {
        final MessageDigest d = CipherFactory.createDigest("SHA1", context, CipherType.DEFAULT_DEVICES);
        final byte[] out = new byte[d.getDigestSize()];
        d.update(data, 0, data.length);
        d.digest(out, 0);
        return Arrays.copyOf(out, 8);
    }

    private static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] reverse(final byte[] a) {
        final byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[a.length - 1 - i];
        }
        return r;
    }
}
