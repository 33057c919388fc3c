package com.rsa.jsafe.provider;

import java.util.Iterator;

/** Iterates over objects on a device; remove() deletes the last returned object from the device. */
public interface HardwareIterator<T> extends Iterator<T> {

    /** Deletes the next object from the device without returning it. */
    void removeNext();

    /** The device ID of the last returned object. */
    byte[] getId();

    /** The device label of the last returned object. */
    String getLabel();

    /** Releases the iterator; hasNext() is false afterwards. */
    void stop();
}
