/*
 * Reuses the SSKDF factory flow for the TLS PRF and changes only how the spec's fields reach the
 * KDF. The inherited engineGenerateSecret still validates the spec, sets the output length, wraps
 * and wipes the secret; the override here swaps the "info" input for "label" and "seed".
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.jsafe.provider.HKDFSpec;

import java.util.List;

/**
 * SecretKeyFactory "KDFTLS10" / "KDFTLS12With<digest>": the TLS PRF. Input an HKDFSpec: the secret as the
 * key material, the label as the other info, the seed as the salt, the output length in bits.
 */
public abstract class TlsKdfKeyFactory extends SskdfKeyFactory {

    /**
     * The name goes to SskdfKeyFactory, which creates the KDF and records its module.
     */
    TlsKdfKeyFactory(String kdfName, FipsContext context, List<DeviceType> deviceTypes) {
        super(kdfName, context, deviceTypes);
    }

    @Override
    void setInputs(AlgInputParams params, HKDFSpec spec) {
        // Replaces the optional "info" input: both the label and the seed are set on every call,
        // passed on as they are, null included.
        params.set("label", spec.getOtherInfo());
        params.set("seed", spec.getSalt());
    }

    public static final class KDFTLS10 extends TlsKdfKeyFactory {
        public KDFTLS10(FipsContext context, List<DeviceType> deviceTypes) {
            // Unlike the TLS 1.2 variants, the name carries no digest.
            super("TLS10", context, deviceTypes);
        }
    }

    public static final class KDFTLS12WithSHA256 extends TlsKdfKeyFactory {
        public KDFTLS12WithSHA256(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS12/SHA256", context, deviceTypes);
        }
    }

    public static final class KDFTLS12WithSHA384 extends TlsKdfKeyFactory {
        public KDFTLS12WithSHA384(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS12/SHA384", context, deviceTypes);
        }
    }

    public static final class KDFTLS12WithSHA512 extends TlsKdfKeyFactory {
        public KDFTLS12WithSHA512(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS12/SHA512", context, deviceTypes);
        }
    }
}
