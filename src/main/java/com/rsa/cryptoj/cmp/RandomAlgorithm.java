/*
 * Turns a caller's random algorithm name into the module's generator name and holds the
 * generator's parameters until a module object is built. create checks the name once.
 * setParameters checks each ID against the kind of generator and replaces the whole map.
 * getAlgInputParams and getOperationalParams build fresh module AlgInputParams from the stored
 * bytes and IDs on every call, so they can be called repeatedly.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A JSAFE random algorithm name ("CTRDRBG", "HMACDRBG256", "FIPS186PRNG", "RNG"...) with its
 * module name and parameters. Algorithm parameter IDs: 1 personalization string, 2 nonce,
 * 3 prediction resistance (any non-zero first byte turns it on), 4 FIPS 186 XKEY; operational
 * parameter ID 3 turns prediction resistance on.
 */
public final class RandomAlgorithm implements Cloneable {
    /**
     * The index is the parameter ID, so ID 3 maps to "predictionResistance"; slot 0 is null
     * because ID 0 is rejected.
     */
    private static final String[] PARAMS = {null, "personalization", "nonce", "predictionResistance", "xkey"};

    private final CryptoModule module;
    private final String displayName;
    private final String name;
    private Map<Integer, byte[]> values = new LinkedHashMap<>();
    private int[] operational;

    private RandomAlgorithm(CryptoModule module, String displayName, String name) {
        this.module = module;
        this.displayName = displayName;
        this.name = name;
    }

    /** Bare DRBG names mean 128 bits; HMAC and Hash DRBGs use SHA1, SHA224 or SHA256 by strength. */
    public static RandomAlgorithm create(CryptoModule module, String algorithm)
            throws JSAFE_InvalidParameterException {
        // A null name becomes empty and ends in NoSuchAlgorithmException; matching ignores case,
        // while displayName keeps the caller's spelling.
        String a = algorithm == null ? "" : algorithm.toUpperCase(Locale.ROOT);
        String name = null;
        if (a.equals("RNG")) {
            name = "RNG";
        } else if (a.equals("FIPS186RANDOM") || a.equals("FIPS186PRNG")) {
            name = "FIPS186Random";
        } else if (a.matches("(CTR|HMAC|HASH)DRBG\\d*")) {
            // The first pattern admits any digits and this one only the three strengths, so
            // "CTRDRBG512" is rejected here as an invalid strength rather than as an unknown
            // algorithm.
            if (!a.matches(".*DRBG(128|192|256)?")) {
                throw new JSAFE_InvalidParameterException("Invalid security strength: " + algorithm);
            }
            String family = a.substring(0, a.indexOf("DRBG") + 4);
            // Worked: "HMACDRBG" gives family "HMACDRBG", bits "128" and name "HMACDRBG/128/SHA1";
            // "HASHDRBG192" gives "HASHDRBG/192/SHA224"; "CTRDRBG256" gives "CTRDRBG/256" with no
            // digest.
            String bits = a.length() > family.length() ? a.substring(family.length()) : "128";
            name = family + "/" + bits;
            if (!family.equals("CTRDRBG")) {
                name += bits.equals("128") ? "/SHA1" : bits.equals("192") ? "/SHA224" : "/SHA256";
            }
        }
        if (name == null) {
            throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }
        return new RandomAlgorithm(module, algorithm, name);
    }

    /** The module's name of the generator. */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** No generator needs its parameters before first use. */
    public boolean requiresParams() {
        return false;
    }

    public int[] getParameterIds() {
        return values.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public void setParameters(int[] ids, byte[][] paramValues) throws JSAFE_InvalidParameterException {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        for (int i = 0; ids != null && i < ids.length; i++) {
            boolean fips186 = name.equals("FIPS186Random");
            // IDs must lie in 1..4, and ID 4 is accepted exactly when the generator is
            // FIPS186Random, which accepts no other ID; one bad ID aborts the call and keeps the
            // previous parameters, because the new map is assigned only at the end.
            if (ids[i] < 1 || ids[i] >= PARAMS.length || (ids[i] == 4) != fips186) {
                throw new JSAFE_InvalidParameterException("Parameter " + ids[i] + " not supported by " + displayName);
            }
            // A missing value defaults to {1}, which for ID 3 turns prediction resistance on;
            // given values are cloned, and a repeated ID keeps its first position but takes its
            // last value.
            m.put(ids[i], paramValues == null || paramValues.length <= i ? new byte[] {1} : paramValues[i].clone());
        }
        values = m;
    }

    /**
     * The parameters for the module. Unless disabled by setting, a DRBG without a personalization
     * string gets one made of the time, the thread and this object's identity.
     */
    public AlgInputParams getAlgInputParams() {
        AlgInputParams p = module.newAlgInputParams();
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            p.set(PARAMS[e.getKey()], e.getKey() == 3 ? (Object) (e.getValue()[0] != 0) : e.getValue());
        }
        if (name.contains("DRBG") && !values.containsKey(1) && SystemSettings.isPersonalization()) {
            // 20 bytes: 8 of nanoTime, 8 of thread id and 4 of identity hash; added only when no
            // ID 1 was set.
            p.set("personalization", ByteBuffer.allocate(20).putLong(System.nanoTime())
                    .putLong(Thread.currentThread().getId()).putInt(System.identityHashCode(this)).array());
        }
        return p;
    }

    public int[] getOperationalParameterIds() {
        return operational;
    }

    public void setOperationalParameters(int[] ids) throws JSAFE_InvalidParameterException {
        // Only ID 3 is accepted, and only for DRBG names; the array is stored only if every ID
        // passes.
        for (int id : ids) {
            if (id != 3 || !name.contains("DRBG")) {
                throw new JSAFE_InvalidParameterException("Operational parameter " + id + " not supported");
            }
        }
        operational = ids.clone();
    }

    public AlgInputParams getOperationalParams() {
        AlgInputParams p = module.newAlgInputParams();
        // Any non-empty array set through setOperationalParameters turns prediction resistance on;
        // null or empty leaves it off.
        p.set("predictionResistance", operational != null && operational.length > 0);
        return p;
    }

    @Override
    public Object clone() {
        try {
            RandomAlgorithm r = (RandomAlgorithm) super.clone();
            // The map is copied, while the byte arrays and the operational array stay shared with
            // the original.
            r.values = new LinkedHashMap<>(values);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
