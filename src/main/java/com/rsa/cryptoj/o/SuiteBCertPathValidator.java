package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DefaultPathValidator;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The "PKIX-SuiteB" CertPathValidator: PKIX under the Suite B certificate profile (RFC 5759). */
public final class SuiteBCertPathValidator extends PkixCertPathValidator {

    public SuiteBCertPathValidator(final FipsContext config, final List<DeviceType> deviceTypes) {
        // PKIX validation with DefaultPathValidator.SUITE_B as the profile for the path checks.
        super(config, deviceTypes, DefaultPathValidator.SUITE_B);
    }
}
