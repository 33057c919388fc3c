package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.RandomWrapper;
import com.rsa.cryptoj.cmp.ByteUtils;
import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.cryptoj.cmp.RandomAlgorithm;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A JSAFE replacement for java.security.SecureRandom
 */
@Deprecated
public final class JSAFE_SecureRandom extends SecureRandom implements Cloneable {
	/**
	 * engine produces all output. Every seeding and output method calls ensureInitialized first,
	 * so algorithm parameters reach engine before use.
	 */
	private com.rsa.crypto.SecureRandom engine;
	private RandomAlgorithm algorithm;
	private String device;
	private boolean initialized;
	
    private static final long MODE = 0x0000000000000001L;
    
    private static final String NO_TRANSFORMATION_MESSAGE = "Cannot instantiate: no transformation given.";
    private static final String UNSUPPORTED_ALGORITHM_MESSAGE = "Algorithm not supported on any devices: ";		

	
	/**
	 * initialized set to true means the parameters are final, and setAlgorithmParameters will
	 * always throw.
	 */
	JSAFE_SecureRandom(com.rsa.crypto.SecureRandom engine, RandomAlgorithm algorithm, String device, boolean initialized) {
	    this.engine = engine;
	    this.algorithm = algorithm;
	    this.device = device;
	    this.initialized = initialized;
	    
	    // Objects that are not yet initialized: FIPS186Random is only marked as initialized,
	    // algorithms requiring parameters are initialized right away.
	    if (algorithm != null && !initialized) {
    	    // FIPS186Random is only flagged, with no parameters applied, so its parameters can
    	    // never be set afterwards. Algorithms that require parameters get them applied here,
    	    // so theirs are fixed at construction too.
    	    if ("FIPS186Random".equals(algorithm.getName())) {
                this.initialized = true;
    	    }  else if (algorithm.requiresParams()) {
	    	    ensureInitialized();
	    	}
	    }
	}
	
	private synchronized void ensureInitialized() {
	    // The flag is set before the parameters are applied, so if applying them throws, later
	    // calls do not try again.
	    if (!initialized) {
	        initialized = true;
	        
	        if (algorithm != null) {
	            // Apply the parameters set so far to the generator.
	            AlgInputParams params = algorithm.getAlgInputParams();
	            engine.setAlgorithmParams(params);
	        }
        }
	}
    
	/**
	 * Obtain a SecureRandom object from the JSAFE cryptography engine and assign a specific algorithm.
	 * 
	 * @param algorithm The algorithm to use
	 * @param deviceList One or more supported devices
	 * @throws NoSuchAlgorithmException Unknown algorithm
	 *
	 * @deprecated The SecureRandom objects should now be created by calling
     *             newSecureRandom() on a CryptoModule object 
	 */
	@Deprecated
	public static SecureRandom getInstance(String algorithm, String deviceList) throws NoSuchAlgorithmException {
	    return createInstance(algorithm, deviceList, GlobalFipsContext.getCurrent());
	}
	
    /**
     * Obtain a SecureRandom object from the JSAFE cryptography engine for the given FIPS140Context
     * and assign a specific algorithm.
     * 
     * @param algorithm The algorithm to use
     * @param deviceList One or more supported devices
     * @param fips140Context The FIPS140Context to act on
     * @throws NoSuchAlgorithmException Unknown algorithm
     *
     * @deprecated The SecureRandom objects should now be created by calling
     *             newSecureRandom() on a CryptoModule object
     */
    @Deprecated
    public static SecureRandom getInstance(String algorithm, String deviceList, FIPS140Context fips140Context) throws NoSuchAlgorithmException {
        return createInstance(algorithm, deviceList, fips140Context.getFipsContext());
    }
    
    private static JSAFE_SecureRandom createInstance(String algorithm, String deviceList, FipsContext fipsContext) throws NoSuchAlgorithmException {
        try {
            // Devices are tried in list order. An unavailable device or a missing algorithm moves
            // on to the next one.
            for (DeviceType deviceType : JSAFE_Object.getDeviceTypes(deviceList)) {
                try {
                    // If device can't be supported, keep trying with other ones
                    CryptoModule module = ModuleRegistry.getModuleFor(fipsContext, deviceType);
                    RandomAlgorithm ralg = RandomAlgorithm.create(module, algorithm);
                    String ptype = ralg.getName();
                    
                    com.rsa.crypto.SecureRandom rs = module.newSecureRandom(ptype);
                    
                    // NATIVE generators are used unwrapped. On other devices FIPS186Random gets
                    // RESEEDING, RNG stays bare, and every other algorithm gets PERIODIC_RESEED.
                    if (deviceType != DeviceType.NATIVE) {
                        // Non-native generators are wrapped, except RNG
                        if (ptype.equalsIgnoreCase("FIPS186Random")) {
                            rs = RandomWrapper.RESEEDING.wrap(rs);
                        } else if (!ptype.equalsIgnoreCase("RNG")) {
                            rs = RandomWrapper.PERIODIC_RESEED.wrap(rs);
                        }
                    }
                    // Ensure is initialised if algorithm parameters are needed
                    JSAFE_SecureRandom ret = new JSAFE_SecureRandom(rs, ralg, deviceList, false);
                    // The whole deviceList string is recorded as the device, not the entry that
                    // matched.
                    return ret;
                } catch (com.rsa.crypto.NoSuchAlgorithmException | ModuleUnavailableException e) {
                    // try next device
                }
            }
            // Thrown inside the try so that, like every other failure here, it reaches the caller
            // as java.security.NoSuchAlgorithmException.
            throw new JSAFE_UnimplementedException(UNSUPPORTED_ALGORITHM_MESSAGE+algorithm);
        } catch (InvalidAlgorithmParameterException e) {
            throw new NoSuchAlgorithmException("Algorithm not supported: "+algorithm);
        } catch (JSAFE_UnimplementedException e) {
            throw new NoSuchAlgorithmException("Algorithm not supported: "+algorithm);
        } catch (JSAFE_InvalidParameterException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (com.rsa.crypto.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Algorithm not supported: "+algorithm);
        }
    }

	/**
	 * Obtain a cryptographic random number generator from a session.
	 * @param algorithm Name of the algorithm. Currently only "RNG" is supported.
	 * @param session The session the generator will be associated with.
	 * @throws JSAFE_UnimplementedException No algorithm available.
	 *
	 * @deprecated The SecureRandom objects should now be created by calling
     *             newSecureRandom() on a CryptoModule object
	 */
	@Deprecated
	public static JSAFE_SecureRandom getInstance(String algorithm, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createFromSession(algorithm, session);
	}
	
    private static JSAFE_SecureRandom createFromSession(String algorithm, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (algorithm == null) {
            throw new JSAFE_UnimplementedException(NO_TRANSFORMATION_MESSAGE);
        }
        // Only "RNG", in any case, is accepted from a session.
        if (!algorithm.equalsIgnoreCase("RNG")) {
            throw new JSAFE_UnimplementedException(UNSUPPORTED_ALGORITHM_MESSAGE+algorithm);
        }
        try {
            if (session != null) {
                CryptoModule module = session.getModule();
                RandomAlgorithm ralg = RandomAlgorithm.create(module, algorithm);
                com.rsa.crypto.SecureRandom rs = module.newSecureRandom(ralg.getName());
                
                // Built as already initialized, so algorithm parameters are never applied or
                // settable. The device always reads as NATIVE.
                JSAFE_SecureRandom ret = new JSAFE_SecureRandom(rs, ralg, DeviceType.NATIVE.toString(), true);
                return ret;
            } else {
                // Don't try to get a module
                throw new JSAFE_UnimplementedException(UNSUPPORTED_ALGORITHM_MESSAGE+algorithm);
            }
        } catch (com.rsa.crypto.NoSuchAlgorithmException | ModuleUnavailableException e) {
            throw new JSAFE_UnimplementedException(UNSUPPORTED_ALGORITHM_MESSAGE+algorithm);
        }
	}
	
	/**
	 * This method was used to fetch the device this object was associated with.
	 * @return String indicating the device that is used.
	 *
	 * @deprecated 
	 */
	@Deprecated
	public String getDevice() {
	    return device;
	}
	
	/**
	 * A method to return the devices used by the JSAFE_SecureRandom object.
	 *
	 * @deprecated 
	 */
	@Deprecated
	public String[] getDeviceList() {
		// device may hold a whole device list from getInstance, yet it is returned as one element.
		return new String[] { device };
	}
	
	/**
	 * A method to return the JSAFE-defined algorithm parameter IDs associated with this
	 * algorithm object.
	 *
	 * @deprecated
	 */
	@Deprecated
	public synchronized int[] getAlgorithmParameters() {
	    if (algorithm == null) return new int[0];
	    return algorithm.getParameterIds();
	}
	
	/**
     * A utility method to set the JSAFE-defined algorithm parameter IDs for this algorithm
     * object, without parameter values.
     *
     * @param parameterList the algorithm parameter IDs to be set
     * @throws JSAFE_InvalidParameterException if a parameter is not supported by this
     *    algorithm or the random number generator has already been instantiated.
     *
     * @deprecated 
     */
	@Deprecated
	public synchronized void setAlgorithmParameters(int[] parameterList) throws JSAFE_InvalidParameterException {
	    setAlgorithmParameters(parameterList, null);
	}
	
	/**
	 * A method to set the JSAFE-defined algorithm parameter IDs and their associated
	 * values for this algorithm object. There is no AlgorithmParameters object or a subclass
	 * in this API, so the algorithm parameter values must be provided as byte arrays.
	 *
	 * @param parameterList the algorithm parameter IDs to be set.
	 * @param parameterValues the values of the algorithm parameters associated with the corresponding
	 *   parameterList index. These values are specified in a byte array.
	 * @throws JSAFE_InvalidParameterException if a parameter is not supported by this algorithm or the
	 *   random number generator has already been instantiated.
	 *
	 * @deprecated 
	 */
	@Deprecated
	public synchronized void setAlgorithmParameters(int[] parameterList, byte[][] parameterValues) throws JSAFE_InvalidParameterException {
	    // With no algorithm the call does nothing. Parameters can be set only once, before any
	    // seeding or output call.
	    if (algorithm == null) return;
	    if (initialized) {
	        throw new JSAFE_InvalidParameterException("Algorithm has already been instantiated.");
	    }
	    // The ensureInitialized call right after pushes these values to engine and locks further
	    // changes.
	    algorithm.setParameters(parameterList, parameterValues);
	    try {
            ensureInitialized();
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
	}
	
	/**
     * This method will get the JSAFE-defined operational parameter IDs associated with this
     * algorithm object.
     *
     * @return operational parameter ID list
	 *
     * @deprecated 
	 */
    @Deprecated
    public synchronized int[] getOperationalParameters() {
        if (algorithm != null && algorithm.getOperationalParameterIds() != null) {
            return algorithm.getOperationalParameterIds();
        }
        return new int[0];
    }

    /**
     * This method will set the operational parameters IDs for this algorithm object.
     *
     * @param operationalParameterList the operational parameter ID list
     * @exception JSAFE_InvalidParameterException if one or more parameters are not specified
     *                                            or supported by this algorithm.
	 *
     * @deprecated 
     */
    @Deprecated
    public synchronized void setOperationalParameters(int[] operationalParameterList)
            throws JSAFE_InvalidUseException, JSAFE_InvalidParameterException {
        
        // This call locks algorithm parameters before the operational ones are applied.
        ensureInitialized();
        if (algorithm == null) return;
        
        try {
            algorithm.setOperationalParameters(operationalParameterList);
            engine.setOperationalParameters(algorithm.getOperationalParams());
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /**
	 * @deprecated
	 */
	@Override
	@Deprecated
	public String getAlgorithm() {
	    // Reported when no algorithm is set.
	    return algorithm == null ? "DummyRandom" : algorithm.getDisplayName();
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public long getMode() {
	    return MODE;
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public void seed(byte[] seed) {
	    setSeed(seed);
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public void extraSeed(byte[] seed) throws JSAFE_InputException {
	    setSeed(seed);
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public void autoseed() {
	    ensureInitialized();
	    engine.autoseed();
	}
	
	/**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
	@Override
	@Deprecated
    public void setSeed(long seed) {
	    // java.util.Random's constructor calls setSeed(long) before engine is assigned, hence the
	    // null check. A seed of 0 is ignored as well, and any failure becomes a SecurityException.
	    if (engine != null && seed != 0L) {
	        try {
	            byte[] temp = ByteUtils.toBytes(seed);
	            setSeed(temp);
            } catch (Exception e) {
                // Rethrow any failure as a SecurityException
                throw new SecurityException(e.getMessage());
            }
	    }
	}
	
	/**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
	@Override
	@Deprecated
	public void setSeed(byte[] seed) {
	    ensureInitialized();
	    engine.setSeed(seed);
	}
	
	/**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
	@Override
	@Deprecated
	public void nextBytes(byte[] result) {
	    ensureInitialized();
        engine.nextBytes(result);
	}
    
	/**
     * @deprecated
	 */
	@Deprecated
	public static short nextShort(SecureRandom random) {
        byte[] temp = new byte[2];
        random.nextBytes(temp);
        
        // Bytes are little-endian, e.g. temp {0x34, 0x12} gives 0x1234.
        short result = (short)((0xFF & temp[0]) | ((0xFF & temp[1]) << 8));

        // Tidy up!
        SensitiveData.clear(temp);
        
        return result;
	}

    /**
     * @deprecated
     */
    @Deprecated
    public short nextShort() {
        byte[] temp = new byte[2];
        generateRandomBytes(temp, 0, 2);

        short result = (short)((0xFF & temp[0]) | ((0xFF & temp[1]) << 8));

        // Tidy up!
        SensitiveData.clear(temp);
        
        return result;
    }
    
    /**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
	@Override
	@Deprecated
    public int nextInt() {
        byte[] temp = new byte[4];
        generateRandomBytes(temp, 0, 4);
        
        // Little-endian: temp[0] is the lowest byte.
        int result = (0xFF & temp[0]) | ((0xFF & temp[1]) << 8) | ((0xFF & temp[2]) << 16) | ((0xFF & temp[3]) << 24);
        
        // Tidy up!
        SensitiveData.clear(temp);
        return result;
    }

    /**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
	@Override
	@Deprecated
    public long nextLong() {
        byte[] temp = new byte[8];
        generateRandomBytes(temp, 0, 8);
        
        // The first term stays int, but the 0xFF mask keeps it non-negative, so widening adds no
        // sign bits.
        long result = (0xFF & temp[0]) | ((0xFFL & temp[1]) << 8) | ((0xFFL & temp[2]) << 16) | ((0xFFL & temp[3]) << 24)
            | ((0xFFL & temp[4]) << 32) | ((0xFFL & temp[5]) << 40) | ((0xFFL & temp[6]) << 48) | ((0xFFL & temp[7]) << 56);

        // Tidy up!
        SensitiveData.clear(temp);
        return result;
    }

    /**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
	@Override
	@Deprecated
    public double nextDouble() {
        // The top 53 random bits are scaled into a value in [0, 1).
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    /**
     * Overridden method; considered "legacy support"
     * @deprecated
     */
    @Override
    @Deprecated
    public float nextFloat() {
        // The top 24 random bits are scaled into a value in [0, 1).
        return (nextInt() >>> 8) * 0x1.0p-24f;
    }
    
	/**
	 * @deprecated
	 */
	@Deprecated
	public byte[] generateRandomBytes(int len) {
	    ensureInitialized();
	    // len must be non-negative or the allocation throws NegativeArraySizeException.
	    byte[] result = new byte[len];
	    engine.nextBytes(result);
	    return result;
	}

    /**
     * @deprecated
     */
    @Deprecated
    public void generateRandomBytes(byte[] buffer, int offset, int len) {
        ensureInitialized();
        engine.nextBytes(buffer, offset, len);
    }
    
    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public synchronized Object clone() throws CloneNotSupportedException {
        // Ensure we're in a consistent state before copying
        ensureInitialized();
        // super.clone copies initialized as true, so the copy never reapplies parameters to its
        // new engine.
        JSAFE_SecureRandom ret = (JSAFE_SecureRandom)super.clone();
        ret.engine = engine.newInstance();
        ret.algorithm = algorithm == null ? null : (RandomAlgorithm)algorithm.clone();
        // The copy gets its own engine and algorithm, but the device string is shared.
        ret.device = device;
        return ret;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void selfTest() {
        ensureInitialized();
        engine.selfTest();
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void clearSensitiveData() {
        // Resetting the flag makes the next seeding or output call reapply the stored algorithm
        // parameters.
        initialized = false;
        engine.clearSensitiveData();
    }

    /**
     * Returns engine without calling ensureInitialized.
     */
    com.rsa.crypto.SecureRandom getEngine() {
        return engine;
    }
}
