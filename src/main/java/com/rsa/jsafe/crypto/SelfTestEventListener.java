package com.rsa.jsafe.crypto;

/** Receives the progress of the self-tests. */
public interface SelfTestEventListener {

    /**
     * Each callback receives the event of the self-test it concerns.
     */
    void started(SelfTestEvent event);

    void finished(SelfTestEvent event);

    void passed(SelfTestEvent event);

    void failed(SelfTestEvent event);
}
