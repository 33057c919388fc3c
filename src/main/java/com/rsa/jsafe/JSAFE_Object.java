package com.rsa.jsafe;

import com.rsa.cryptoj.cmp.DeviceType;

import java.io.Serializable;

/** Base of the JSAFE objects: cloning, clearing, and the argument checks of getInstance. */
public abstract class JSAFE_Object implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Widens clone to public. The copy is shallow, so subclasses holding key objects must copy
     * them themselves, as JSAFE_PublicKey does.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** Wipes the keys and other secrets this object holds. */
    public abstract void clearSensitiveData();

    /** Splits a device list such as "Native/Java" into its device types, in order. */
    protected static DeviceType[] getDeviceTypes(String deviceList) throws JSAFE_UnimplementedException {
        // split drops trailing empty entries, so "Native/" gives one name. An empty string gives
        // one empty name that matches no device.
        String[] names = deviceList.split("/");
        DeviceType[] types = new DeviceType[names.length];
        for (int i = 0; i < names.length; i++) {
            for (DeviceType t : DeviceType.values()) {
                // Case and surrounding spaces are ignored when matching a name.
                if (t.toString().equalsIgnoreCase(names[i].trim())) {
                    types[i] = t;
                }
            }
            // One unknown name fails the whole list.
            if (types[i] == null) {
                throw new JSAFE_UnimplementedException("Unknown device: " + names[i]);
            }
        }
        return types;
    }

    /** Rejects a missing algorithm name and a device list naming an unknown device. */
    protected static void validateRequest(String algorithm, String deviceList)
            throws JSAFE_UnimplementedException {
        if (algorithm == null || algorithm.length() == 0) {
            throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
        }
        // A null list skips the check. The parsed types are thrown away, because only the
        // exception matters here.
        if (deviceList != null) {
            getDeviceTypes(deviceList);
        }
    }

    /** Checks that offset lies inside data. */
    protected static void checkOffset(byte[] data, int offset) throws JSAFE_InvalidParameterException {
        // The offset must index an existing byte, so offset == length fails and an empty array
        // fails for every offset.
        if (data == null || offset < 0 || offset >= data.length) {
            throw new JSAFE_InvalidParameterException("Invalid offset: " + offset);
        }
    }
}
