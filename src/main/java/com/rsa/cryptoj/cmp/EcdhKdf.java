package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

/**
 * The ANSI X9.63 key derivation function that RFC 5753 uses for ECDH key agreement in CMS.
 */
final class EcdhKdf {

    private EcdhKdf() {
    }

    /**
     * Derives length bytes as Hash(Z || counter || SharedInfo) for counter = 1, 2, ... with the
     * digest the identifier names.
     */
    static byte[] deriveKey(final byte[] z, final byte[] sharedInfo, final int length, final AlgorithmId digest,
            final FipsContext context) throws CMSException {
        final MessageDigestImpl md = digest(digest, context);
        final byte[] out = new byte[length];
        // The done counter grows by a whole hash each round, and only the final copy is cut short.
        // Example: 40 bytes with SHA-256 takes two rounds, copying 32 and then 8. A length of 0
        // hashes nothing.
        for (int counter = 1, done = 0; done < length; counter++) {
            md.engineUpdate(z, 0, z.length);
            // The counter starts at 1 and is four bytes big-endian, as X9.63 requires.
            md.engineUpdate(counter(counter), 0, 4);
            md.engineUpdate(sharedInfo, 0, sharedInfo.length);
            final byte[] h = md.engineDigest();
            System.arraycopy(h, 0, out, done, Math.min(h.length, length - done));
            done += h.length;
        }
        return out;
    }

    /** The digest engine for a digest identifier. */
    static MessageDigestImpl digest(final AlgorithmId digest, final FipsContext context) throws CMSException {
        try {
            return EngineFactory.createDigest(AlgorithmLookup.getName(digest, null), context, CipherType.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            throw new CMSException(e);
        }
    }

    /** A counter as four big-endian bytes. */
    static byte[] counter(final int counter) {
        // Example: 1 gives 00 00 00 01, and 258 gives 00 00 01 02.
        return new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter};
    }
}
