/*
 * Passes the context and device list to OcspPathBuilder and fixes the mode to
 * DefaultPathValidator.PKIX; all other behavior is inherited.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DefaultPathValidator;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.OcspPathBuilder;

import java.util.List;

/** The "PKIX" CertPathBuilder (RFC 5280). */
public final class PkixCertPathBuilder extends OcspPathBuilder {

    public PkixCertPathBuilder(final FipsContext config, final List<DeviceType> deviceTypes) {
        super(config, deviceTypes, DefaultPathValidator.PKIX);
    }
}
