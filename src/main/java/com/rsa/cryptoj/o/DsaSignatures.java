/*
 * Registers DSA Signature services on SignatureEngine, one nested class per digest. The shared
 * constructor passes up the service name and a transformation made from the digest name plus
 * "/DSA", so SHA256withDSA asks for "SHA256/DSA". NONEwithDSA and SHA1withDSA take a CryptoModule
 * and pass it on, while the others pass null.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.SignatureEngine;

import java.util.List;

/** DSA Signature services over the module, DER (r,s) signatures; each nested class names the digest. */
public abstract class DsaSignatures extends SignatureEngine {

    /**
     * The algorithm is the service name, and the digest is used only to build the transformation
     * string handed to SignatureEngine.
     */
    DsaSignatures(final String algorithm, final String digest, final FipsContext ctx, final List<DeviceType> devs,
            final CryptoModule cm) {
        // For example, digest "SHA512-224" becomes "SHA512-224/DSA".
        super(algorithm, digest + "/DSA", ctx, devs, cm);
    }

    /**
     * Digest NONE gives the transformation "NONE/DSA".
     */
    public static final class NONEwithDSA extends DsaSignatures {
        public NONEwithDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("NONEwithDSA", "NONE", ctx, devs, cm);
        }
    }

    /**
     * Uses the same "SHA1/DSA" transformation as SHA1withDSA under a separate service name, with
     * no CryptoModule.
     */
    public static final class SHA1withDSAandPKCS11 extends DsaSignatures {
        public SHA1withDSAandPKCS11(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withDSAandPKCS11", "SHA1", ctx, devs, null);
        }
    }

    /**
     * Along with NONEwithDSA, one of the two services here that take a CryptoModule.
     */
    public static final class SHA1withDSA extends DsaSignatures {
        public SHA1withDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1withDSA", "SHA1", ctx, devs, cm);
        }
    }

    public static final class SHA224withDSA extends DsaSignatures {
        public SHA224withDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withDSA", "SHA224", ctx, devs, null);
        }
    }

    public static final class SHA256withDSA extends DsaSignatures {
        public SHA256withDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256withDSA", "SHA256", ctx, devs, null);
        }
    }

    public static final class SHA384withDSA extends DsaSignatures {
        public SHA384withDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384withDSA", "SHA384", ctx, devs, null);
        }
    }

    /**
     * The service name and digest use a hyphen where the class name uses an underscore, since a
     * Java identifier cannot contain '-'.
     */
    public static final class SHA512_224withDSA extends DsaSignatures {
        public SHA512_224withDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withDSA", "SHA512-224", ctx, devs, null);
        }
    }

    public static final class SHA512_256withDSA extends DsaSignatures {
        public SHA512_256withDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withDSA", "SHA512-256", ctx, devs, null);
        }
    }

    public static final class SHA512withDSA extends DsaSignatures {
        public SHA512withDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512withDSA", "SHA512", ctx, devs, null);
        }
    }
}
