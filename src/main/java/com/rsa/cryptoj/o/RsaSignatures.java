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

    private final boolean pss;
    private AlgorithmParameters pssParams;

    RsaSignatures(final String algorithm, final String moduleAlg, final FipsContext ctx, final List<DeviceType> devs,
            final CryptoModule cm) {
        super(algorithm, moduleAlg, ctx, devs, cm);
        pss = moduleAlg.contains("/PSS");
    }

    @Override
    protected AlgInputParams toParams(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!pss) {
            return super.toParams(spec);
        }
        try {
            AlgorithmParameters ap = new AlgorithmParameters(new PssParameters(), null, "PSS") { };
            ap.init(spec);
            AlgInputParams p = module.newAlgInputParams();
            p.set("saltLen", ap.getParameterSpec(PSSParameterSpec.class).getSaltLength());
            pssParams = ap;
            return p;
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage(), e);
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return pssParams;
    }

    public static final class a extends RsaSignatures {
        public a(final FipsContext ctx, final List<DeviceType> devs) {
            super("MD2withRSA", "MD2/RSA", ctx, devs, null);
        }
    }

    public static final class b extends RsaSignatures {
        public b(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("MD5withRSA", "MD5/RSA", ctx, devs, cm);
        }
    }

    public static final class c extends RsaSignatures {
        public c(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("NONEwithRSA", "NONE/RSA", ctx, devs, cm);
        }
    }

    public static final class d extends RsaSignatures {
        public d(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA1", "NONE/RSA/PSS/SHA1", ctx, devs, null);
        }
    }

    public static final class e extends RsaSignatures {
        public e(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA224", "NONE/RSA/PSS/SHA224", ctx, devs, null);
        }
    }

    public static final class f extends RsaSignatures {
        public f(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA256", "NONE/RSA/PSS/SHA256", ctx, devs, null);
        }
    }

    public static final class g extends RsaSignatures {
        public g(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA384", "NONE/RSA/PSS/SHA384", ctx, devs, null);
        }
    }

    public static final class h extends RsaSignatures {
        public h(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA512", "NONE/RSA/PSS/SHA512", ctx, devs, null);
        }
    }

    public static final class i extends RsaSignatures {
        public i(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA512-224", "NONE/RSA/PSS/SHA512-224", ctx, devs, null);
        }
    }

    public static final class j extends RsaSignatures {
        public j(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAPSSwithSHA512-256", "NONE/RSA/PSS/SHA512-256", ctx, devs, null);
        }
    }

    public static final class k extends RsaSignatures {
        public k(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA1", "NONE/X931RSA/SHA1", ctx, devs, null);
        }
    }

    public static final class l extends RsaSignatures {
        public l(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA224", "NONE/X931RSA/SHA224", ctx, devs, null);
        }
    }

    public static final class m extends RsaSignatures {
        public m(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA256", "NONE/X931RSA/SHA256", ctx, devs, null);
        }
    }

    public static final class n extends RsaSignatures {
        public n(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA384", "NONE/X931RSA/SHA384", ctx, devs, null);
        }
    }

    public static final class o extends RsaSignatures {
        public o(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithX931RSAwithSHA512", "NONE/X931RSA/SHA512", ctx, devs, null);
        }
    }

    public static final class p extends RsaSignatures {
        public p(final FipsContext ctx, final List<DeviceType> devs) {
            super("NONEwithRSAandPKCS11", "NONE/RSA", ctx, devs, null);
        }
    }

    public static final class q extends RsaSignatures {
        public q(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withRSAandPKCS11", "SHA1/RSA", ctx, devs, null);
        }
    }

    public static final class r extends RsaSignatures {
        public r(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA1withRSA", "SHA1/RSA", ctx, devs, cm);
        }
    }

    public static final class s extends RsaSignatures {
        public s(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withRSAandMGF1", "SHA1/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class t extends RsaSignatures {
        public t(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA1withX931RSA", "SHA1/X931RSA", ctx, devs, null);
        }
    }

    public static final class u extends RsaSignatures {
        public u(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withRSA", "SHA224/RSA", ctx, devs, null);
        }
    }

    public static final class v extends RsaSignatures {
        public v(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withRSAandMGF1", "SHA224/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class w extends RsaSignatures {
        public w(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA224withX931RSA", "SHA224/X931RSA", ctx, devs, null);
        }
    }

    public static final class x extends RsaSignatures {
        public x(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA256withRSA", "SHA256/RSA", ctx, devs, cm);
        }
    }

    public static final class y extends RsaSignatures {
        public y(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256withRSAandMGF1", "SHA256/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class z extends RsaSignatures {
        public z(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA256withX931RSA", "SHA256/X931RSA", ctx, devs, null);
        }
    }

    public static final class aa extends RsaSignatures {
        public aa(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA384withRSA", "SHA384/RSA", ctx, devs, cm);
        }
    }

    public static final class ab extends RsaSignatures {
        public ab(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384withRSAandMGF1", "SHA384/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class ac extends RsaSignatures {
        public ac(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA384withX931RSA", "SHA384/X931RSA", ctx, devs, null);
        }
    }

    public static final class ad extends RsaSignatures {
        public ad(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withX931RSA", "SHA512-224/X931RSA", ctx, devs, null);
        }
    }

    public static final class ae extends RsaSignatures {
        public ae(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withX931RSA", "SHA512-256/X931RSA", ctx, devs, null);
        }
    }

    public static final class af extends RsaSignatures {
        public af(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-224withRSA", "SHA512-224/RSA", ctx, devs, cm);
        }
    }

    public static final class ag extends RsaSignatures {
        public ag(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-224withRSAandMGF1", "SHA512-224/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class ah extends RsaSignatures {
        public ah(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512-256withRSA", "SHA512-256/RSA", ctx, devs, cm);
        }
    }

    public static final class ai extends RsaSignatures {
        public ai(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512-256withRSAandMGF1", "SHA512-256/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class aj extends RsaSignatures {
        public aj(final FipsContext ctx, final List<DeviceType> devs, final CryptoModule cm) {
            super("SHA512withRSA", "SHA512/RSA", ctx, devs, cm);
        }
    }

    public static final class ak extends RsaSignatures {
        public ak(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512withRSAandMGF1", "SHA512/RSA/PSS", ctx, devs, null);
        }
    }

    public static final class al extends RsaSignatures {
        public al(final FipsContext ctx, final List<DeviceType> devs) {
            super("SHA512withX931RSA", "SHA512/X931RSA", ctx, devs, null);
        }
    }
}
