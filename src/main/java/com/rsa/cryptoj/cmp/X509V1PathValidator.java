package com.rsa.cryptoj.cmp;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.util.List;

/** Certificate path validator for X.509 v1 certificates. */
public class X509V1PathValidator extends CertPathValidatorSpi {

    /**
     * Constructor.
     * 
     * @param config configuration for this validator
     * @param deviceTypes list of device types for this validator to run on
     */
    public X509V1PathValidator(FipsContext config,
                               List<DeviceType> deviceTypes) {
        this.config = config;
        this.deviceTypes = deviceTypes;
    }

    private final FipsContext config;
    private final List<DeviceType> deviceTypes;

    @Override
    public CertPathValidatorResult engineValidate(CertPath certPath,
                                                  CertPathParameters params)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        // A new DefaultPathValidator is created for each call, so this class keeps only its
        // constructor arguments. Checking the parameter type is left to that validator.
        DefaultPathValidator validator = new DefaultPathValidator(config, deviceTypes);
        return validator.validate(certPath, params);
    }
}
