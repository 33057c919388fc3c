/*
 * Derives a secret key from an HKDFSpec with a KDF named by each nested subclass. The constructor
 * has CipherFactory create the KDF and records the module it came from, so parameters and the
 * input key are later built on that same module. engineGenerateSecret checks the spec, fills the
 * parameters (output length, then setInputs, which subclasses may replace), wraps the input
 * material as a module key, runs the KDF and wipes that key whatever the outcome.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.cryptoj.cmp.BaseSecretKey;
import com.rsa.cryptoj.cmp.CipherFactory;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.KeySpiBase;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.jsafe.provider.HKDFSpec;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * SecretKeyFactory "SSKDFwith<digest>": the SP 800-56C one-step KDF over a digest. Input an HKDFSpec: the
 * shared secret Z as the key material, FixedInfo as the other info, the output length in bits.
 */
public abstract class SskdfKeyFactory extends KeySpiBase {
    /**
     * Created once per factory and reused by every engineGenerateSecret call.
     */
    private final KDF kdf;

    /**
     * The base gets no module; the module is known only after createKdf fills the one-element
     * array, and it is then stored so later calls use the KDF's own module.
     */
    SskdfKeyFactory(String kdfName, FipsContext context, List<DeviceType> deviceTypes) {
        super(kdfName, context, deviceTypes, null);
        CryptoModule[] used = new CryptoModule[1];
        kdf = CipherFactory.createKdf(kdfName, context, deviceTypes, used);
        module = used[0];
    }

    /** Sets the KDF inputs other than the secret and the output length. */
    void setInputs(AlgInputParams params, HKDFSpec spec) {
        // The other info is optional here: when it is null, no "info" parameter is set at all.
        if (spec.getOtherInfo() != null) {
            params.set("info", spec.getOtherInfo());
        }
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // Any other spec type, or an HKDFSpec without input key material, is rejected before the
        // module is touched.
        if (!(keySpec instanceof HKDFSpec) || ((HKDFSpec) keySpec).getIkm() == null) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        HKDFSpec spec = (HKDFSpec) keySpec;
        AlgInputParams params = module.newAlgInputParams();
        // Set before setInputs so that a subclass only adds its own inputs on top of the output
        // length.
        params.set("keyBits", spec.getKeyLength());
        setInputs(params, spec);
        // The whole input array becomes the module key, from offset 0 to its full length.
        com.rsa.crypto.SecretKey secret = module.getKeyBuilder().newSecretKey(spec.getIkm(), 0, spec.getIkm().length);
        try {
            // A module failure surfaces as InvalidKeySpecException with the CryptoException as its
            // cause.
            return new BaseSecretKey(kdf.generate(secret, params));
        } catch (CryptoException e) {
            throw new InvalidKeySpecException(e);
        } finally {
            // Runs on success and on failure, so the wrapped secret is always cleared after use.
            SecureWipe.INSTANCE.clear(secret);
        }
    }

    public static final class SSKDFwithSHA224 extends SskdfKeyFactory {
        public SSKDFwithSHA224(FipsContext context, List<DeviceType> deviceTypes) {
            super("SSKDF/SHA224", context, deviceTypes);
        }
    }

    public static final class SSKDFwithSHA256 extends SskdfKeyFactory {
        public SSKDFwithSHA256(FipsContext context, List<DeviceType> deviceTypes) {
            super("SSKDF/SHA256", context, deviceTypes);
        }
    }

    public static final class SSKDFwithSHA384 extends SskdfKeyFactory {
        public SSKDFwithSHA384(FipsContext context, List<DeviceType> deviceTypes) {
            super("SSKDF/SHA384", context, deviceTypes);
        }
    }

    public static final class SSKDFwithSHA512 extends SskdfKeyFactory {
        public SSKDFwithSHA512(FipsContext context, List<DeviceType> deviceTypes) {
            super("SSKDF/SHA512", context, deviceTypes);
        }
    }

    public static final class SSKDFwithSHA512_224 extends SskdfKeyFactory {
        public SSKDFwithSHA512_224(FipsContext context, List<DeviceType> deviceTypes) {
            super("SSKDF/SHA512-224", context, deviceTypes);
        }
    }

    public static final class SSKDFwithSHA512_256 extends SskdfKeyFactory {
        public SSKDFwithSHA512_256(FipsContext context, List<DeviceType> deviceTypes) {
            super("SSKDF/SHA512-256", context, deviceTypes);
        }
    }
}
