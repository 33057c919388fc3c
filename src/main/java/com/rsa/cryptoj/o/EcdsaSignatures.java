/*
 * Registers ECDSA Signature services on SignatureEngine, one nested class per digest, each with
 * the transformation formed by the digest plus "/ECDSA". The toOutput and fromInput overrides
 * convert between DER and the raw form only for RawWithECDSA, and every other service passes DER
 * through unchanged. Several digests have a second constructor that takes a CryptoModule, while
 * the short constructors pass null.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.DsaSignatureCodec;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.KeyDecoder;
import com.rsa.cryptoj.cmp.SignatureEngine;

import java.security.SignatureException;
import java.util.List;

/**
 * ECDSA Signature services over the module: DER (r,s) signatures, or for the raw service r and s each padded to
 * the field size; each nested class names the digest.
 */
public abstract class EcdsaSignatures extends SignatureEngine {

    /**
     * True only for RawWithECDSA, and it decides whether signatures are converted.
     */
    private final boolean raw;

    EcdsaSignatures(final String algorithm, final String digest, final boolean raw, final FipsContext ctx,
            final List<DeviceType> devs, final CryptoModule cm) {
        super(algorithm, digest + "/ECDSA", ctx, devs, cm);
        this.raw = raw;
    }

    @Override
    protected byte[] toOutput(final byte[] sig) {
        // DER from the engine is turned into the fixed-width raw form, sized from the EC
        // parameters of the inherited key.
        return raw ? DsaSignatureCodec.derToRawSignature(sig, 0, KeyDecoder.paramsOf(key)) : sig;
    }

    @Override
    protected byte[] fromInput(final byte[] sig) throws SignatureException {
        // Raw input is converted to DER for the engine, and a null result means the bytes could
        // not be converted.
        byte[] der = raw ? DsaSignatureCodec.rawToDerSignature(sig, 0, sig.length) : sig;
        if (der == null) {
            // Reported as a SignatureException so that null never reaches the engine.
            throw new SignatureException("Invalid signature.");
        }
        return der;
    }

    /**
     * Digest NONE with DER signatures.
     */
    public static final class NONEwithECDSA extends EcdsaSignatures {
        public NONEwithECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithECDSA", "NONE", false, ctx, devs, null);
        }
    }

    /**
     * Same "NONE/ECDSA" transformation as NONEwithECDSA; only the raw flag differs.
     */
    public static final class RawWithECDSA extends EcdsaSignatures {
        public RawWithECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("RawWithECDSA", "NONE", true, ctx, devs, null);
        }
    }

    public static final class SHA1withECDSA extends EcdsaSignatures {
        public SHA1withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            // Chains to the CryptoModule constructor with null.
            this(ctx, devs, null);
        }

        public SHA1withECDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1withECDSA", "SHA1", false, ctx, devs, cm);
        }
    }

    public static final class SHA224withECDSA extends EcdsaSignatures {
        public SHA224withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            this(ctx, devs, null);
        }

        public SHA224withECDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA224withECDSA", "SHA224", false, ctx, devs, cm);
        }
    }

    public static final class SHA256withECDSA extends EcdsaSignatures {
        public SHA256withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            this(ctx, devs, null);
        }

        public SHA256withECDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA256withECDSA", "SHA256", false, ctx, devs, cm);
        }
    }

    public static final class SHA384withECDSA extends EcdsaSignatures {
        public SHA384withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            this(ctx, devs, null);
        }

        public SHA384withECDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA384withECDSA", "SHA384", false, ctx, devs, cm);
        }
    }

    /**
     * This digest has only the constructor that passes a null CryptoModule.
     */
    public static final class SHA512_224withECDSA extends EcdsaSignatures {
        public SHA512_224withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withECDSA", "SHA512-224", false, ctx, devs, null);
        }
    }

    public static final class SHA512_256withECDSA extends EcdsaSignatures {
        public SHA512_256withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withECDSA", "SHA512-256", false, ctx, devs, null);
        }
    }

    public static final class SHA512withECDSA extends EcdsaSignatures {
        public SHA512withECDSA(final FipsContext ctx, final List<DeviceType> devs) {
            this(ctx, devs, null);
        }

        public SHA512withECDSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512withECDSA", "SHA512", false, ctx, devs, cm);
        }
    }
}
