/*
 * Immutable value object: the constructor stores the three strings without checks, so any of them
 * may be null, and each getter returns its string unchanged.
 */
package com.rsa.jsafe.log;

/** Reports that a cryptographic object was created on a device. */
public class CryptoObjectEvent {

    /**
     * Set once in the constructor; no field has a setter.
     */
    private final String deviceType;
    private final String objectType;
    private final String algorithm;

    public CryptoObjectEvent(String deviceType, String objectType, String algorithm) {
        this.deviceType = deviceType;
        this.objectType = objectType;
        this.algorithm = algorithm;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
