package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;

import java.security.InvalidAlgorithmParameterException;
import java.util.List;

/**
 * Creates the service object of one registry entry.
 */
public interface ServiceFactory {

    /**
     * Creates a new service object.
     *
     * @param param the parameter the caller passed to the engine (CertStore parameters), or null
     * @param fipsContext the FIPS context the object works in
     * @param deviceTypes the devices to take modules from, in order of preference
     * @param cm the module to bind the object to, or null
     */
    Object a(Object param, FipsContext fipsContext, List<DeviceType> deviceTypes, CryptoModule cm)
            throws InvalidAlgorithmParameterException;
}
