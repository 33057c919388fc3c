/*
 * Validates certificate paths by building a fresh DefaultPathValidator from the stored context,
 * device list and mode on each call and returning its result unchanged. The three fields are set
 * once at construction. The public constructor fixes the PKIX mode, while the package-private one
 * lets code in this package pick another mode.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DefaultPathValidator;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.util.List;

/** The "PKIX" CertPathValidator (RFC 5280). */
public class PkixCertPathValidator extends CertPathValidatorSpi {
    private final FipsContext config;
    private final List<DeviceType> deviceTypes;
    private final int mode;

    public PkixCertPathValidator(final FipsContext config, final List<DeviceType> deviceTypes) {
        this(config, deviceTypes, DefaultPathValidator.PKIX);
    }

    /**
     * The mode goes to DefaultPathValidator as given; its value is not checked here.
     */
    PkixCertPathValidator(final FipsContext config, final List<DeviceType> deviceTypes, final int mode) {
        this.config = config;
        this.deviceTypes = deviceTypes;
        this.mode = mode;
    }

    @Override
    public CertPathValidatorResult engineValidate(final CertPath certPath, final CertPathParameters params)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        // A new validator per call means this object carries no state from one validation to the
        // next.
        return new DefaultPathValidator(config, deviceTypes, mode).validate(certPath, params);
    }
}
