package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DefaultPathValidator;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.OcspPathBuilder;

import java.util.List;

/** The "PKIX-SuiteB" CertPathBuilder: PKIX paths under the Suite B certificate profile (RFC 5759). */
public final class SuiteBCertPathBuilder extends OcspPathBuilder {

    public SuiteBCertPathBuilder(final FipsContext config, final List<DeviceType> deviceTypes) {
        // OcspPathBuilder does the building, with the path checks of the
        // DefaultPathValidator.SUITE_B profile.
        super(config, deviceTypes, DefaultPathValidator.SUITE_B);
    }
}
