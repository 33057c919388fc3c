/*
 * Reaches javax.crypto.spec.GCMParameterSpec only through reflection. The class and its
 * constructor, getIV and getTLen are looked up once at class load. If any lookup fails, all four
 * are left null, and every method then returns false, null or -1 instead of throwing. encodeParams
 * and decodeParams convert between such a spec and a byte layout: one byte of tag length in bytes,
 * eight bytes holding -1 as a long, then the IV.
 */
package com.rsa.cryptoj.cmp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Helper class to encapsulate reflective access to
 * javax.crypto.spec.GCMParameterSpec, if that class is available.
 */
public final class GcmSpecAccess {

    private static final Class<?> gcmSpecClass;
    private static final Constructor<?> gcmSpecConstructor;
    private static final Method getIvMethod;
    private static final Method getTagLenMethod;

    /* Static initializer */
    static {
        Class<?> tempClass;
        Constructor<?> tempConstr;
        Method tempIvMethod;
        Method tempTagLenMethod;

        try {
            tempClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
            tempConstr = tempClass.getConstructor(int.class, byte[].class);
            tempIvMethod = tempClass.getDeclaredMethod("getIV");
            tempTagLenMethod = tempClass.getDeclaredMethod("getTLen");
        } catch (Exception e) {
            tempClass = null;
            tempConstr = null;
            tempIvMethod = null;
            tempTagLenMethod = null;
        }

        gcmSpecClass = tempClass;
        gcmSpecConstructor = tempConstr;
        getIvMethod = tempIvMethod;
        getTagLenMethod = tempTagLenMethod;
    }

    /*
     * Hidden constructor to prevent instantiation of this static-only helper
     * class
     */
    private GcmSpecAccess() {
    }

    public static boolean isGcmSpecClass(Class<?> c) {
        if (gcmSpecClass == null) {
            return false;
        }
        return gcmSpecClass.isAssignableFrom(c);
    }

    /**
     * Example: a 128-bit tag and a 12-byte IV give 21 bytes, with 16 at index 0 and the IV from
     * index 9. It returns null when either value cannot be read from params.
     */
    public static byte[] encodeParams(AlgorithmParameterSpec params) {
        if (gcmSpecClass == null) {
            return null;
        }

        byte[] iv = getIv(params);
        int tagLen = getTagLength(params);
        if (tagLen == -1 || iv == null) {
            return null;
        }

        int ivlen = iv.length;
        byte[] baArray = new byte[ivlen + 9];

        // encode the tag length in bytes
        baArray[0] = (byte) tagLen;
        // encode 8 bytes of length (as -1)
        ByteUtils.writeLong(-1L, baArray, 1);

        if (ivlen != 0) {
            System.arraycopy(iv, 0, baArray, 9, iv.length);
        }

        return baArray;
    }

    public static int getTagLength(AlgorithmParameterSpec params) {
        if (gcmSpecClass == null) {
            return -1;
        }
        try {
            // getTLen reports bits; the shift turns them into bytes, e.g. 128 >> 3 = 16. A spec of
            // another type makes invoke throw, and -1 is returned.
            return ((Integer) getTagLenMethod.invoke(params)).intValue() >> 3;
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte[] getIv(AlgorithmParameterSpec params) {
        if (gcmSpecClass == null) {
            return null;
        }
        try {
            return (byte[]) getIvMethod.invoke(params);
        } catch (Exception e) {
            return null;
        }
    }

    public static AlgorithmParameterSpec decodeParams(byte[] encodedParams) {
        if (gcmSpecClass == null) {
            return null;
        }

        // Reverses encodeParams: 16 << 3 gives a 128-bit tag, and the IV is everything after the
        // first 9 bytes. Input shorter than 9 bytes makes the array size negative, and that throws
        // before the try is reached.
        int len = encodedParams[0] << 3;
        byte[] ivarray = new byte[encodedParams.length - 9];
        System.arraycopy(encodedParams, 9, ivarray, 0, ivarray.length);

        try {
            return (AlgorithmParameterSpec) gcmSpecConstructor.newInstance(len,
                    ivarray);
        } catch (Exception e) {
            return null;
        }
    }

}
