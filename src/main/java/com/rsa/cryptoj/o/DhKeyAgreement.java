package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.KeyAgreementEngine;

import java.util.List;

/** The Diffie-Hellman KeyAgreement service over the module; the secret has the length of p. */
public final class DhKeyAgreement extends KeyAgreementEngine {

    public DhKeyAgreement(final FipsContext ctx, final List<DeviceType> devs) {
        // Unlike the CMAC and some DSA services, no CryptoModule is passed up.
        super("DH", ctx, devs, null);
    }
}
