package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DefaultPathValidator;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.OcspPathBuilder;

import java.util.List;

/** The "PKIX-SuiteBTLS" CertPathBuilder: PKIX paths under Suite B for TLS (RFC 6460). */
public final class SuiteBTlsCertPathBuilder extends OcspPathBuilder {

    public SuiteBTlsCertPathBuilder(final FipsContext config, final List<DeviceType> deviceTypes) {
        // OcspPathBuilder does the building, with the path checks of the
        // DefaultPathValidator.SUITE_B_TLS profile.
        super(config, deviceTypes, DefaultPathValidator.SUITE_B_TLS);
    }
}
