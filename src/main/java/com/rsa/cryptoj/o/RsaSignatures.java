/*
 * Maps JCA RSA signature names to module algorithm strings and leaves signing to SignatureEngine,
 * handling only PSS parameters itself. The pss flag, fixed from the module string at construction,
 * picks the path in toParams. Other signatures hand their spec to the base, while PSS ones run it
 * through a PssParameters-backed AlgorithmParameters, copy its salt length into fresh module
 * params as saltLen, and keep that object for engineGetParameters. Parameters are therefore
 * reported only after a PSS spec was accepted. The nested classes differ only in the two names and
 * in whether they forward a CryptoModule or pass null.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.AlgInputParams;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.PssParameters;
import com.rsa.cryptoj.cmp.SignatureEngine;
import com.rsa.jsafe.provider.PSSParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

/**
 * RSA Signature services over the module: PKCS#1 v1.5, NONE, PSS (salt length from a PSSParameterSpec) and
 * X9.31; each nested class names its module signature.
 */
public abstract class RsaSignatures extends SignatureEngine {

    /**
     * True when the module algorithm string contains "/PSS"; it is set once and picks the branch
     * in toParams.
     */
    private final boolean pss;
    /**
     * Holds the last PSS parameters accepted by toParams. It stays null for non-PSS instances and
     * until the first PSS spec succeeds, and a failed conversion leaves the previous value in
     * place.
     */
    private AlgorithmParameters pssParams;

    RsaSignatures(final String algorithm, final String moduleAlg, final FipsContext ctx, final List<DeviceType> devs,
            final CryptoModule cm) {
        super(algorithm, moduleAlg, ctx, devs, cm);
        // "SHA256/RSA/PSS" and "NONE/RSA/PSS/SHA256" give true, while "SHA256/RSA", "NONE/RSA" and
        // "SHA256/X931RSA" give false because none of them contains "/PSS".
        pss = moduleAlg.contains("/PSS");
    }

    /**
     * For PSS signatures the base conversion is skipped entirely, so the returned params hold only
     * the salt length.
     */
    @Override
    protected AlgInputParams toParams(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!pss) {
            return super.toParams(spec);
        }
        try {
            // AlgorithmParameters has a protected constructor, so an empty anonymous subclass
            // wraps the PssParameters SPI directly, with a null provider and the algorithm name
            // "PSS".
            AlgorithmParameters ap = new AlgorithmParameters(new PssParameters(), null, "PSS") { };
            // PssParameters accepts or rejects the caller's spec here; a rejection arrives as
            // InvalidParameterSpecException and is rethrown below.
            ap.init(spec);
            AlgInputParams p = module.newAlgInputParams();
            // Reads the spec back as the provider's PSSParameterSpec and keeps only its salt
            // length, so a reported salt length of 20 becomes saltLen = 20.
            p.set("saltLen", ap.getParameterSpec(PSSParameterSpec.class).getSaltLength());
            // Stored only after every step above has succeeded, so engineGetParameters never
            // returns a half-built object.
            pssParams = ap;
            return p;
        } catch (InvalidParameterSpecException e) {
            // Keeps the message and cause while turning the error into the exception type that
            // toParams declares.
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        }
    }

    /**
     * Returns the stored object itself, so callers share it; it reflects the last accepted PSS
     * spec, or null if none was accepted.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return pssParams;
    }

    /**
     * Each nested class fixes a JCA name and the module algorithm behind it. Classes like this
     * one, without a CryptoModule parameter, pass null in its place.
     */
    public static final class MD2withRSA extends RsaSignatures {
        public MD2withRSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("MD2withRSA", "MD2/RSA", ctx, devs, null);
        }
    }

    public static final class MD5withRSA extends RsaSignatures {
        public MD5withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD5withRSA", "MD5/RSA", ctx, devs, cm);
        }
    }

    /**
     * Uses the module name "NONE/RSA", which it shares with NONEwithRSAandPKCS11; this variant
     * forwards the caller's CryptoModule.
     */
    public static final class NONEwithRSA extends RsaSignatures {
        public NONEwithRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("NONEwithRSA", "NONE/RSA", ctx, devs, cm);
        }
    }

    /**
     * The NONE-with-PSS family orders the module name as NONE/RSA/PSS/digest, so the digest
     * follows "/PSS" and the pss flag is still set. Every PSS class in this file passes null for
     * the module.
     */
    public static final class NONEwithRSAPSSwithSHA1 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA1(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA1", "NONE/RSA/PSS/SHA1", ctx, devs, null);
        }
    }

    public static final class NONEwithRSAPSSwithSHA224 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA224(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA224", "NONE/RSA/PSS/SHA224", ctx, devs, null);
        }
    }

    public static final class NONEwithRSAPSSwithSHA256 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA256(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA256", "NONE/RSA/PSS/SHA256", ctx, devs, null);
        }
    }

    public static final class NONEwithRSAPSSwithSHA384 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA384(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA384", "NONE/RSA/PSS/SHA384", ctx, devs, null);
        }
    }

    public static final class NONEwithRSAPSSwithSHA512 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA512(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA512", "NONE/RSA/PSS/SHA512", ctx, devs, null);
        }
    }

    /**
     * The JCA and module names keep the hyphen of SHA512-224, while the class name uses an
     * underscore because a hyphen can't appear in a Java identifier.
     */
    public static final class NONEwithRSAPSSwithSHA512_224 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA512_224(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA512-224", "NONE/RSA/PSS/SHA512-224", ctx, devs, null);
        }
    }

    public static final class NONEwithRSAPSSwithSHA512_256 extends RsaSignatures {
        public NONEwithRSAPSSwithSHA512_256(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA512-256", "NONE/RSA/PSS/SHA512-256", ctx, devs, null);
        }
    }

    /**
     * X9.31 names use the scheme X931RSA. With no "/PSS" in them, these classes take the base path
     * in toParams, and each passes null for the module.
     */
    public static final class NONEwithX931RSAwithSHA1 extends RsaSignatures {
        public NONEwithX931RSAwithSHA1(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA1", "NONE/X931RSA/SHA1", ctx, devs, null);
        }
    }

    public static final class NONEwithX931RSAwithSHA224 extends RsaSignatures {
        public NONEwithX931RSAwithSHA224(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA224", "NONE/X931RSA/SHA224", ctx, devs, null);
        }
    }

    public static final class NONEwithX931RSAwithSHA256 extends RsaSignatures {
        public NONEwithX931RSAwithSHA256(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA256", "NONE/X931RSA/SHA256", ctx, devs, null);
        }
    }

    public static final class NONEwithX931RSAwithSHA384 extends RsaSignatures {
        public NONEwithX931RSAwithSHA384(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA384", "NONE/X931RSA/SHA384", ctx, devs, null);
        }
    }

    public static final class NONEwithX931RSAwithSHA512 extends RsaSignatures {
        public NONEwithX931RSAwithSHA512(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA512", "NONE/X931RSA/SHA512", ctx, devs, null);
        }
    }

    /**
     * Shares the module name "NONE/RSA" with NONEwithRSA, but registers under its own JCA name and
     * passes null for the module.
     */
    public static final class NONEwithRSAandPKCS11 extends RsaSignatures {
        public NONEwithRSAandPKCS11(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAandPKCS11", "NONE/RSA", ctx, devs, null);
        }
    }

    /**
     * Shares "SHA1/RSA" with SHA1withRSA; only the JCA name and the null module differ.
     */
    public static final class SHA1withRSAandPKCS11 extends RsaSignatures {
        public SHA1withRSAandPKCS11(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withRSAandPKCS11", "SHA1/RSA", ctx, devs, null);
        }
    }

    public static final class SHA1withRSA extends RsaSignatures {
        public SHA1withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1withRSA", "SHA1/RSA", ctx, devs, cm);
        }
    }

    /**
     * The andMGF1 names map to digest/RSA/PSS, so "SHA1/RSA/PSS" sets the pss flag and takes the
     * salt-length path in toParams.
     */
    public static final class SHA1withRSAandMGF1 extends RsaSignatures {
        public SHA1withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withRSAandMGF1", "SHA1/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class SHA1withX931RSA extends RsaSignatures {
        public SHA1withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withX931RSA", "SHA1/X931RSA", ctx, devs, null);
        }
    }

    /**
     * Unlike SHA1withRSA and SHA256withRSA, this plain digest/RSA class takes no CryptoModule and
     * passes null.
     */
    public static final class SHA224withRSA extends RsaSignatures {
        public SHA224withRSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withRSA", "SHA224/RSA", ctx, devs, null);
        }
    }

    public static final class SHA224withRSAandMGF1 extends RsaSignatures {
        public SHA224withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withRSAandMGF1", "SHA224/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class SHA224withX931RSA extends RsaSignatures {
        public SHA224withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withX931RSA", "SHA224/X931RSA", ctx, devs, null);
        }
    }

    public static final class SHA256withRSA extends RsaSignatures {
        public SHA256withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA256withRSA", "SHA256/RSA", ctx, devs, cm);
        }
    }

    public static final class SHA256withRSAandMGF1 extends RsaSignatures {
        public SHA256withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256withRSAandMGF1", "SHA256/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class SHA256withX931RSA extends RsaSignatures {
        public SHA256withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256withX931RSA", "SHA256/X931RSA", ctx, devs, null);
        }
    }

    public static final class SHA384withRSA extends RsaSignatures {
        public SHA384withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA384withRSA", "SHA384/RSA", ctx, devs, cm);
        }
    }

    public static final class SHA384withRSAandMGF1 extends RsaSignatures {
        public SHA384withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384withRSAandMGF1", "SHA384/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class SHA384withX931RSA extends RsaSignatures {
        public SHA384withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384withX931RSA", "SHA384/X931RSA", ctx, devs, null);
        }
    }

    public static final class SHA512_224withX931RSA extends RsaSignatures {
        public SHA512_224withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withX931RSA", "SHA512-224/X931RSA", ctx, devs, null);
        }
    }

    public static final class SHA512_256withX931RSA extends RsaSignatures {
        public SHA512_256withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withX931RSA", "SHA512-256/X931RSA", ctx, devs, null);
        }
    }

    /**
     * Forwards the caller's CryptoModule like the other plain SHA-2 withRSA classes except
     * SHA224withRSA; it keeps the hyphenated digest in both names.
     */
    public static final class SHA512_224withRSA extends RsaSignatures {
        public SHA512_224withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-224withRSA", "SHA512-224/RSA", ctx, devs, cm);
        }
    }

    public static final class SHA512_224withRSAandMGF1 extends RsaSignatures {
        public SHA512_224withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withRSAandMGF1", "SHA512-224/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class SHA512_256withRSA extends RsaSignatures {
        public SHA512_256withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-256withRSA", "SHA512-256/RSA", ctx, devs, cm);
        }
    }

    public static final class SHA512_256withRSAandMGF1 extends RsaSignatures {
        public SHA512_256withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withRSAandMGF1", "SHA512-256/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class SHA512withRSA extends RsaSignatures {
        public SHA512withRSA(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512withRSA", "SHA512/RSA", ctx, devs, cm);
        }
    }

    /**
     * This andMGF1 class also maps to a "/PSS" module name, so its parameters come only from a PSS
     * spec accepted in toParams.
     */
    public static final class SHA512withRSAandMGF1 extends RsaSignatures {
        public SHA512withRSAandMGF1(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512withRSAandMGF1", "SHA512/RSA/PSS", ctx, devs, null);
        }
    }

    /**
     * This is the last of the X9.31 group. Like every X931RSA class here it passes null for the
     * module, and with no "/PSS" in its module name, engineGetParameters always returns null for
     * it.
     */
    public static final class SHA512withX931RSA extends RsaSignatures {
        public SHA512withX931RSA(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512withX931RSA", "SHA512/X931RSA", ctx, devs, null);
        }
    }
}
