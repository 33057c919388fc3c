/*
 * Holds Diffie-Hellman domain parameters for plain DH and for every other algorithm name, which is
 * treated as X9.42. It converts them between the module's DomainParams and the JSAFE raw-array and
 * BER forms through DhParamCodec and DhParamBerEncoder. Parameters arrive either through
 * setParameterData or through generation. Generation needs generateInit first, which fixes prime
 * size, subprime size and digest, configures paramGenerator and sets initState; only then may
 * generate and generateReInit run. The generator algorithm depends on the module's device type,
 * and clone builds and configures a fresh generator for the copy.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;

/*
 * The DhParameters class holds Diffie-Hellman domain parameters, for both
 * PKCS3 DH and X9.42 DH.
 */

public final class DhParameters extends JSAFE_Parameters {

    /**
     * Built from getParameterName() in each constructor and rebuilt in clone, so copies never
     * share generator state.
     */
    private AlgParamGenerator paramGenerator;
    
    //attributes for generating params
    private int primeSize;
    /**
     * Subprime length in bits for generation; setParameterData also overwrites it with the decoded
     * maximum exponent length, which a later generateReInit then uses.
     */
    private int subprimeSize;
    private String digestAlgorithm;
    /**
     * Only generateInit sets DH_INITIALIZED, and no method here sets it back.
     */
    private static final int DH_UNINITIALIZED = 1;
    private static final int DH_INITIALIZED = 2;
    
    private int initState = DH_UNINITIALIZED;
    
    private static final String DH_PARAMETERS_FORMAT = "DHParameters";
    private static final String DH_PARAMETERS_BER_FORMAT = "DHParametersBER";
    
    /**
     * The generator is created after the superclass constructor runs, because getParameterName
     * reads cryptoModule and algorithm.
     */
    DhParameters(CryptoModule cryptoModule, String algorithm) {
        super(cryptoModule, algorithm);
        paramGenerator  = cryptoModule.newAlgParamGenerator( getParameterName() );
    }
    
    DhParameters(CryptoModule cryptoModule, DomainParams param, String algorithm) {
        super(cryptoModule, algorithm);
        domainParams = param;
        paramGenerator  = cryptoModule.newAlgParamGenerator( getParameterName() );
    }

    @Override
    public void setParameterData(byte[][] parameterData) throws JSAFE_InputException {
        // Plain DH accepts exactly three arrays and X9.42 accepts three to six. For example, four
        // arrays pass under "X942DH" but fail under "DH". Because && binds tighter than ||, the
        // limit of six is tested for both kinds.
        if((null == parameterData) || (!isX942Variant() && 3 != parameterData.length)
            || (isX942Variant() && 3 > parameterData.length || 6 < parameterData.length))
            throw new JSAFE_InputException ("Invalid parameterData length, expected " +
                    (isX942Variant() ? " 3 to 6." : "3."));
        
        try {
            domainParams = DhParamCodec.toDomainParams(this.getAlgorithm(), parameterData, cryptoModule.getKeyBuilder() );
            // The cast requires the decoded parameters to be DHParams; any other type escapes as
            // ClassCastException rather than JSAFE_InputException.
            subprimeSize = ((DHParams)domainParams).getMaxExponentLen();
        } catch (InvalidAlgorithmParameterException algorithmParameterException) { 
            throw new JSAFE_InputException(algorithmParameterException); 
        }            
    }
    
    @Override
    public void setParameterData(String format, byte[][] parameterData) throws JSAFE_InputException,
        JSAFE_UnimplementedException {
        // "DHParameters" takes the raw arrays checked above and "DHParametersBER" goes to the
        // inherited loadParameterData; any other format, including null, is rejected.
        if(DH_PARAMETERS_FORMAT.equals(format)) {
            setParameterData(parameterData);
        } else if(DH_PARAMETERS_BER_FORMAT.equals(format)) {
            loadParameterData(parameterData);
        } else {
            throw new JSAFE_UnimplementedException("Unimplemented DH parameter format.");
        }
    }
    
    @Override
    public byte[][] getParameterData() {
        // An empty outer array, not null, signals that no parameters are present yet.
        if (null == domainParams)
            return new byte[0][];
        
        return DhParamCodec.toParameterData(algorithm, domainParams);
    }
    
    @Override
    public byte[][] getParameterData (String format) throws JSAFE_UnimplementedException {
        
        if(DH_PARAMETERS_BER_FORMAT.equals(format)) {
            if (null == domainParams)
                return new byte[0][];
            // The BER form is a single array holding the encoding that encodeDER builds from the
            // raw-array form.
            return new byte[][] {encodeDER()};
        } else if(DH_PARAMETERS_FORMAT.equals(format)) {
            return getParameterData();
        } else {
            throw new JSAFE_UnimplementedException("Unimplemented DH parameter format.");
        }
    }
    
    @Override
    protected byte[] encodeDER() throws JSAFE_UnimplementedException {        
        try {
            // Encodes the output of getParameterData; encoder failures are rethrown as
            // JSAFE_UnimplementedException.
            return DhParamBerEncoder.encode(algorithm, getParameterData());
        } catch (InvalidAlgorithmParameterException algorithmParameterException) {
            throw new JSAFE_UnimplementedException(algorithmParameterException); 
        }
    }
    
    //---generation methods---//
    @Override
    public void generate() throws JSAFE_InvalidUseException {
        if (initState != DH_INITIALIZED) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        }
        // Replaces any parameters set or generated earlier.
        domainParams = (DomainParams) paramGenerator.generate();
    }
    
    @Override
    public void generateInit(int[] genParameters, SecureRandom random) 
        throws JSAFE_InvalidParameterException {
        
        // A random already held is kept, so the argument only fills an empty slot; a null argument
        // is accepted when one is already present.
        if(null == this.random)
        	this.random = random;
        
        if ((genParameters == null) || (genParameters.length < 1)) {
            throw new JSAFE_InvalidParameterException("Incorrect number of DH param gen parameters: " +
                "expected at least 1 of possible 3 params " +
                "(primeSize, subPrimeSize, digestAlg) (in bits).");
        }
        
        if (null == this.random) {
            throw new JSAFE_InvalidParameterException("DH Parameter generation needs a random " +
                      "number generating object.");
        }
        
        // With one value, the subprime size and the digest are derived from the prime size. With
        // two, the digest follows the given subprime size. With three or more, the third value
        // selects the digest and any later values are ignored.
        primeSize = genParameters[0];
        if (genParameters.length == 1) {
            subprimeSize = DhParamGenHelper.subprimeSizeFor(primeSize);
            digestAlgorithm = DhParamGenHelper.digestForSubprimeSize(subprimeSize);
        }
        else if (genParameters.length == 2) {
            subprimeSize = genParameters[1];
            digestAlgorithm = DhParamGenHelper.digestForSubprimeSize(subprimeSize);
        }
        else {
            subprimeSize = genParameters[1];
            digestAlgorithm = DhParamGenHelper.digestFor(genParameters[2]);   
        }
        // If a check here or in initParamGenerator fails, the size and digest fields are already
        // overwritten, but initState keeps its earlier value.
        DhParamGenHelper.checkSizes(primeSize, subprimeSize, digestAlgorithm);
        
        try {
            initParamGenerator();
        } catch (InvalidAlgorithmParameterException iape) {
            throw new JSAFE_InvalidParameterException(iape);
        }
        
        initState = DH_INITIALIZED;
    }
    
    @Override
    public void generateInit(int[] genParameters, SecureRandom random, JSAFE_Session[] 
        algorithmGenerator) throws JSAFE_InvalidParameterException {
        
        // Sessions are not used here.
        generateInit(genParameters, random);
    }
    
    @Override
    public void generateReInit() throws JSAFE_InvalidUseException {
        
        if (initState != DH_INITIALIZED)
            throw new JSAFE_InvalidUseException
            ("Cannot reinitialize, object not initialized.");
        
        // Reconfigures the generator with the stored sizes; an invalid-parameter failure is caught
        // and dropped, so the call returns normally.
        try {
            initParamGenerator();
        } catch (JSAFE_InvalidParameterException iape) {
        }     
    }
    
    private void initParamGenerator() throws JSAFE_InvalidParameterException {

        // The generator receives prime length, subprime length and digest under these keys,
        // together with the random from getSecureRandom.
        AlgInputParams igp = cryptoModule.newAlgInputParams();
        igp.set("primeLen", primeSize);
        igp.set("subprimeLen", subprimeSize);
        igp.set("digest", digestAlgorithm);
        
        // Check the allowed prime size range for X9.42 DH
        if(isX942Variant() && (primeSize < 1024 || primeSize > 4096 || (primeSize % 256) != 0)) {
            // Applies only to X9.42 names: 3072 passes, while 3000 fails because 3000 mod 256 is
            // 184; plain DH skips this range check.
            throw new JSAFE_InvalidParameterException("Invalid X9.42 DH prime size. Prime size must be between 1024 and 4096 bits and a multiple of 256.");
        }
        
        try {
	        paramGenerator.initGen( igp, getSecureRandom() );
		} catch (InvalidAlgorithmParameterException ansue) {
			throw new JSAFE_InvalidParameterException(ansue);
		}
    }
    
    private boolean isX942Variant() {
    	// Any name other than exactly "DH" counts as X9.42, including "X942DH" and null.
    	return !"DH".equals(algorithm);
    }

	@Override
	protected String getParameterName() {
		// On a native device, X9.42 uses "DH" and plain DH uses "PQG"; every other device type
		// uses "DSA" for both.
		if ( cryptoModule.getDeviceType().equalsIgnoreCase(DeviceType.NATIVE.toString()) ) {
			return isX942Variant() ? "DH" : "PQG";
		}
		    
		return "DSA"; // DSA parameters are used for DH here
	}

	@Override
	public String[] getSupportedSetFormats() {
		return new String[] {DH_PARAMETERS_FORMAT, DH_PARAMETERS_BER_FORMAT};
	}

	@Override
	public String[] getSupportedGetFormats() {
		// Lists no get formats until parameters exist, matching the empty results the getters
		// return.
		if(null == domainParams)
			return new String[] {};
		
		return new String[] {DH_PARAMETERS_FORMAT, DH_PARAMETERS_BER_FORMAT};
	}

	@Override
    public Object clone() throws CloneNotSupportedException {
		DhParameters cloneObj = ((DhParameters)super.clone());
	    // The copy gets its own generator from this object's parameter name. If this object was
	    // initialised, that generator is configured from the copied sizes, and a configuration
	    // failure becomes CloneNotSupportedException.
	    cloneObj.paramGenerator  = cryptoModule.newAlgParamGenerator( getParameterName() );
	    if (initState == DH_INITIALIZED) {
	        try {
	            cloneObj.initParamGenerator();
	        } catch (JSAFE_InvalidParameterException iape) {
	            throw new CloneNotSupportedException(iape.getMessage());
	        }
	    }
	    return cloneObj;
    }
}
