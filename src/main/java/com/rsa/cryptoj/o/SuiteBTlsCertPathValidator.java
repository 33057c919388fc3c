package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DefaultPathValidator;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.util.List;

/** The "PKIX-SuiteBTLS" CertPathValidator: PKIX under Suite B for TLS (RFC 6460). */
public final class SuiteBTlsCertPathValidator extends PkixCertPathValidator {

    public SuiteBTlsCertPathValidator(final FipsContext config, final List<DeviceType> deviceTypes) {
        // PKIX validation with DefaultPathValidator.SUITE_B_TLS as the profile for the path
        // checks.
        super(config, deviceTypes, DefaultPathValidator.SUITE_B_TLS);
    }
}
