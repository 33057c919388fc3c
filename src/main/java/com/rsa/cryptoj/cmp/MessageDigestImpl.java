package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MessageDigest;

import java.security.MessageDigestSpi;
import java.util.List;

/**
 * Base of the MessageDigest services: a module digest, with the engine methods open to the library's own callers.
 */
public abstract class MessageDigestImpl extends MessageDigestSpi implements Cloneable {

    private MessageDigest digest;

    /** The named module digest of the given module, or of the first device that has it when module is null. */
    protected MessageDigestImpl(final String alg, final FipsContext context, final List<DeviceType> deviceTypes,
            final CryptoModule module) {
        digest = module != null ? module.newMessageDigest(alg) : CipherFactory.createDigest(alg, context, deviceTypes);
    }

    @Override
    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    @Override
    protected void engineUpdate(final byte input) {
        // A single byte is passed as a one-element array, because the module digest takes only
        // array slices.
        digest.update(new byte[] {input}, 0, 1);
    }

    @Override
    public void engineUpdate(final byte[] input, final int offset, final int len) {
        digest.update(input, offset, len);
    }

    @Override
    public byte[] engineDigest() {
        // The output array is sized from the module digest, so its length always equals
        // engineGetDigestLength.
        byte[] out = new byte[digest.getDigestSize()];
        digest.digest(out, 0);
        return out;
    }

    @Override
    public void engineReset() {
        digest.reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MessageDigestImpl copy = (MessageDigestImpl) super.clone();
        // Object.clone copies only the field reference, so without this line the copy and the
        // original would feed one module digest.
        copy.digest = (MessageDigest) digest.clone();
        return copy;
    }
}
