/*
 * Registers two EC Diffie-Hellman KeyAgreement services on KeyAgreementEngine, ECDH and ECDHC,
 * which differ only in the algorithm name passed up. Both pass null as the last argument.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.KeyAgreementEngine;

import java.util.List;

/** The EC Diffie-Hellman KeyAgreement services over the module: plain (ECDH) and cofactor (ECDHC) ECDH. */
public abstract class EcdhKeyAgreement extends KeyAgreementEngine {

    /**
     * Package-private, so services are created only through the nested classes.
     */
    EcdhKeyAgreement(final String alg, final FipsContext ctx, final List<DeviceType> devs) {
        super(alg, ctx, devs, null);
    }

    public static final class ECDH extends EcdhKeyAgreement {
        public ECDH(final FipsContext ctx, final List<DeviceType> devs) {
            super("ECDH", ctx, devs);
        }
    }

    public static final class ECDHC extends EcdhKeyAgreement {
        public ECDHC(final FipsContext ctx, final List<DeviceType> devs) {
            super("ECDHC", ctx, devs);
        }
    }
}
