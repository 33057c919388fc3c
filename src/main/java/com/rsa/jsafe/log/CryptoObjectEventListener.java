package com.rsa.jsafe.log;

/** Receives an event for each cryptographic object created. */
public interface CryptoObjectEventListener {

    /**
     * Receives the device, object type and algorithm of the new object.
     */
    void objectCreated(CryptoObjectEvent event);
}
