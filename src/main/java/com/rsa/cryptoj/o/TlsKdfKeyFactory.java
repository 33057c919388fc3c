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

    TlsKdfKeyFactory(String kdfName, FipsContext context, List<DeviceType> deviceTypes) {
        super(kdfName, context, deviceTypes);
    }

    @Override
    void setInputs(AlgInputParams params, HKDFSpec spec) {
        params.set("label", spec.getOtherInfo());
        params.set("seed", spec.getSalt());
    }

    public static final class a extends TlsKdfKeyFactory {
        public a(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS10", context, deviceTypes);
        }
    }

    public static final class b extends TlsKdfKeyFactory {
        public b(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS12/SHA256", context, deviceTypes);
        }
    }

    public static final class c extends TlsKdfKeyFactory {
        public c(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS12/SHA384", context, deviceTypes);
        }
    }

    public static final class d extends TlsKdfKeyFactory {
        public d(FipsContext context, List<DeviceType> deviceTypes) {
            super("TLS12/SHA512", context, deviceTypes);
        }
    }
}
