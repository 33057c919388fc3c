package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.cryptoj.cmp.ByteUtils;
import com.rsa.cryptoj.cmp.CheckedCryptoModule;
import com.rsa.cryptoj.cmp.CipherNameResolver;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.DhParamBerEncoder;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.ParameterFactory;
import com.rsa.cryptoj.cmp.TokenParser;
import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Base class for algorithm parameter objects.
 *
 * @deprecated this class is deprecated
 */
@Deprecated
public abstract class JSAFE_Parameters extends JSAFE_Object {
    private static final long serialVersionUID = 6175245135031513430L;
    private static final int DEFAULT_VALUE = 1;

    /**
     * Field representation: trinomial basis.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte FIELD_REPRESENTATION_TRINOMIAL = 1;

    /**
     * Field representation: pentanomial basis.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte FIELD_REPRESENTATION_PENTANOMIAL = 2;

    /**
     * Field representation: optimal normal basis.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte FIELD_REPRESENTATION_ONB = 3;

    /**
     * Field representation: prime field.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte FIELD_REPRESENTATION_PRIME = 4;

    /**
     * Version 1.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte VERSION_1 = 1;

    /**
     * Version 2.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte VERSION_2 = 2;

    /**
     * Version 3.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public final static byte VERSION_3 = 3;

    /**
     * Message used when reinitializing an object that was not initialized.
     */
    protected final static String REINIT_ERROR_MESSAGE =
            "Cannot reinitialize, object not initialized.";

    /**
     * Message used when a method requires an initialized object.
     */
    protected final static String NOT_INITIALIZED_MESSAGE =
            "Object not initialized.";

    /**
     * Crypto module backing these parameters.
     */
    protected CryptoModule cryptoModule;

    /**
     * Domain parameters, or null if not set.
     */
    protected DomainParams domainParams;

    /**
     * Algorithm of these parameters.
     */
    protected final String algorithm;

    /**
     * Random source for parameter generation.
     */
    protected SecureRandom random;

    /**
     * Sets the crypto module and the algorithm.
     */
    protected JSAFE_Parameters(
            CryptoModule _cryptoModule,
            String _algorithm) {
        algorithm = _algorithm;
        cryptoModule = _cryptoModule;
    }

    /**
     * Create a JSAFE parameters object from BER encoded parameters at the specified offset.
     *
     * @param ber A byte array containing the BER encoded parameters.
     * @param offset An offset into ber indicating where to begin reading.
     * @param hintDevice a list of devices to try.
     *
     * @throws JSAFE_UnimplementedException If no device can create the parameters.
     * @throws JSAFE_InvalidParameterException If the encoding is invalid.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_Parameters getInstance
        (byte[] ber, int offset, String hintDevice) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        // Uses whatever FIPS context is current for the calling code, so the same bytes may
        // resolve to different modules under different contexts.
        return createFromBer(ber, offset, hintDevice, GlobalFipsContext.getCurrent());
    }

    /**
     * Create a JSAFE parameters object from BER encoded parameters at the specified offset.
     *
     * @param ber A byte array containing the BER encoded parameters.
     * @param offset An offset into ber indicating where to begin reading.
     * @param hintDevice a list of devices to try.
     * @param fc the FIPS 140 context being used
     *
     * @throws JSAFE_UnimplementedException If no device can create the parameters.
     * @throws JSAFE_InvalidParameterException If the encoding is invalid.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_Parameters getInstance
        (byte[] ber, int offset, String hintDevice, FIPS140Context fc) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        // Same as the overload above, but the caller picks the FIPS context instead of taking the
        // global one.
        return createFromBer(ber, offset, hintDevice, fc.getFipsContext());
    }

    @Deprecated
    public static int getNextBEROffset
        (byte[] ber, int offset) throws JSAFE_UnimplementedException
    {
        try{
            // Returns the offset just past the AlgorithmIdentifier that starts at offset, so
            // callers can walk several encodings packed in one array.
            return AlgorithmID.findNextOffset(ber, offset, 5);
        } catch(ASN_Exception e){
            // ASN.1 failures are reported as unimplemented rather than invalid input, matching the
            // other BER entry points.
            throw new JSAFE_UnimplementedException("Could not read BER data." +
            "(" + e.getMessage() + ")");
        }
    }

    /**
     * Create a JSAFE parameters object of the specified algorithm.
     *
     * @param transformation The full name of the algorithm to be used.
     * @param hintDevice A list of devices to try, in order.
     * @return A JSAFE_Parameters object for the algorithm.
     * @exception JSAFE_UnimplementedException if none of the devices in the
     * device list implement the algorithm.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_Parameters getInstance(String transformation, String hintDevice)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createForTransformation(transformation, hintDevice, GlobalFipsContext.getCurrent());
    }

    /**
     * Create a JSAFE parameters object of the specified algorithm.
     *
     * @param transformation The full name of the algorithm to be used.
     * @param hintDevice A list of devices to try, in order.
     * @param fc the FIPS 140 context being used.
     * @return A JSAFE_Parameters object for the algorithm.
     * @exception JSAFE_UnimplementedException if none of the devices in the
     * device list implement the algorithm.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_Parameters getInstance
        (String transformation, String hintDevice, FIPS140Context fc)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        return createForTransformation(transformation, hintDevice, fc.getFipsContext());
    }

    /**
     * Tries each device from hintDevice in order and returns the first parameters object created.
     * Only a bare algorithm name is accepted; a path with more than one element is rejected before
     * any device is tried.
     */
    private static JSAFE_Parameters createForTransformation
            (String transformation, String hintDevice, FipsContext fips)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        if (transformation == null) {
            throw new JSAFE_UnimplementedException("Transformation was null");
        }

        // "DSA" splits to one element and is accepted; "DSA/X" splits to two and is rejected.
        String[] elements = TokenParser.splitPath(transformation);
        if (elements.length != 1) {
            throw new JSAFE_UnimplementedException("Invalid transformation");
        }

        for (DeviceType deviceType : getDeviceTypes(hintDevice)) {
            try {
                CheckedCryptoModule cm = ModuleRegistry.getModuleFor(fips, deviceType);
                String algorithm = CipherNameResolver.resolve(elements[0]);
                // The unresolved name and the resolved algorithm name are both passed, so the
                // factory sees what the caller asked for as well as the canonical form.
                return ParameterFactory.create(elements[0], algorithm, cm);
            } catch (NoSuchAlgorithmException | ModuleUnavailableException e) {
                // Proceed to next device.
            }
        }

        // Reached when hintDevice yields no device types, or when every device lacked the
        // algorithm or module.
        throw new JSAFE_UnimplementedException("A JSAFE_Parameters object of " + transformation +
                " is not available on any of the devices. (" + hintDevice + ")");
    }

    /**
     * Bad encodings and missing support are handled differently. A missing algorithm or module
     * moves on to the next device. A malformed encoding stops at once, since no other device would
     * decode the same bytes differently.
     */
    private static JSAFE_Parameters createFromBer(byte[] ber, int offset, String hintDevice, FipsContext fips)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {

        for (DeviceType deviceType : getDeviceTypes(hintDevice)) {
            try {
                CheckedCryptoModule cm = ModuleRegistry.getModuleFor(fips, deviceType);
                // The algorithm name is read from the encoding itself, so the caller does not say
                // which algorithm to expect.
                String algorithm = DhParamBerEncoder.readAlgorithm(ber, offset);
                return ParameterFactory.create(DhParamBerEncoder.decodeParameters(ber, offset, cm), cm, algorithm);
            } catch (NoSuchAlgorithmException e) {
                // Proceed to next device.
            } catch (InvalidAlgorithmParameterException e) {
                // Thrown on the first device that fails to decode; later devices are not tried.
                throw new JSAFE_InvalidParameterException(e);
            } catch (ModuleUnavailableException e) {
                // Proceed to next device.
            }
        }

        throw new JSAFE_UnimplementedException("JSAFE_Parameters object is not available on any of the devices. (" +
                hintDevice + ")");
    }


    /**
     * Returns the DER-encoded AlgorithmIdentifier of these parameters.
     *
     * @throws JSAFE_UnimplementedException if the encoding is not available.
     */
    protected abstract byte[] encodeDER () throws JSAFE_UnimplementedException;

    /**
     * Returns the DER-encoded AlgorithmIdentifier from the parameters.
     *
     * @deprecated this class is deprecated
     * @throws JSAFE_UnimplementedException
     */
    @Deprecated
    public byte[] getDERAlgorithmID ()
        throws JSAFE_UnimplementedException
    {
        // A null format selects encodeDER rather than a named format.
        return getDERAlgorithmID(null);
    }

    /**
     * Returns the DER-encoded AlgorithmIdentifier from the parameters.
     * If a format is given, the first element of getParameterData(format)
     * is returned.
     *
     * @deprecated this class is deprecated
     * @param format The format, or null for the default encoding.
     *
     * @throws JSAFE_UnimplementedException if no parameters are set.
     */
    @Deprecated
    public byte[] getDERAlgorithmID (String format)
        throws JSAFE_UnimplementedException
    {
        // Checked before any encoding so that objects with no domain parameters fail with one
        // clear message whatever the format.
        if (domainParams == null)
            throw new JSAFE_UnimplementedException("Parameter information not set.");

        if (format == null)
            return (encodeDER());

        // Only the first element of the format's data is returned; any further elements are
        // dropped.
        return (getParameterData(format)[0]);
    }

    /**
     * Returns the device associated with this object.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public String getDevice()
    {
        // Throws NullPointerException if no crypto module was supplied to the constructor.
        return cryptoModule.getDeviceType();
    }

    /**
     * @deprecated this class is deprecated
     */
    @Deprecated
    public String[] getDeviceList()
    {
        // Always exactly one entry, the current device, whatever list was given at creation.
        String[] list = new String[1];
        Arrays.fill(list, getDevice());
        return list;
    }

    /**
     * Returns a String containing the algorithm.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    public String getAlgorithm()
    {
        return algorithm;
    }


    /**
     * Obtains a list of String that contains parameter formats that can be used with
     * setParameterData.
     *
     * @return a String array containing set format types.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract String[] getSupportedSetFormats();

    /**
     * Obtains a list of String that contains parameter formats that can be used with
     * getParameterData.
     *
     * @return a String array containing get format types.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract String[] getSupportedGetFormats();

    /**
     * Sets parameter data according to format.
     *
     * @param format Format of the parameter data.
     * @param paramData Array of byte[] containing the parameter data.
     * @throws JSAFE_InputException JSAFE specific exception.
     * @throws JSAFE_UnimplementedException JSAFE specific exception.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract void setParameterData (String format, byte paramData[][])
            throws JSAFE_InputException, JSAFE_UnimplementedException;

    /**
     * Sets parameter data in the default format.
     *
     * @param paramData containing the parameter data.
     * @throws JSAFE_InputException JSAFE specific exception.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract void setParameterData (byte[][] paramData)
            throws JSAFE_InputException;

    /**
     * Retrieve parameter data in the given format.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract byte[][] getParameterData (String format)
            throws JSAFE_UnimplementedException;

    /**
     * Retrieve parameter data in the default format.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract byte[][] getParameterData ();

    /**
     * Get additional data for DSA Domain parameter generation.
     * The data is returned by calling <code>getParameterData
     * ("DSAParametersExtended")</code>.
     *
     * If these parameters are not DSA Domain parameters, then null is returned.
     * @param counter Output array, where the counter value is returned
     * @return Domain parameters data
     * @deprecated this class is deprecated
     * @throws JSAFE_InvalidUseException if no extended data is available.
     */
    @Deprecated
    public byte[][] getDSADomainParameterGenerationData
        (int[] counter) throws JSAFE_InvalidUseException
    {
        // For any other kind of domain parameters, including none, null is returned and counter is
        // left unchanged.
        if ((domainParams instanceof DSAParams)) {
            try {
                byte[][] exData = getParameterData("DSAParametersExtended");
                // The counter is read from element 5, so at least six elements are needed. An
                // array of exactly five passes this check and then fails with
                // ArrayIndexOutOfBoundsException below.
                if (exData.length < 5)
                    throw new JSAFE_InvalidUseException("No extended data " +
                            "for DSA Parameters with counter");

                // Store the counter
                counter[0] = ByteUtils.toInt(exData[5]);
                return exData;
            } catch (JSAFE_UnimplementedException e) {
                // A subclass that does not support the extended format is reported the same way as
                // missing extended data.
                throw new JSAFE_InvalidUseException("No extended data " +
                        "for DSA Parameters with counter");
            }
        }
        return null;
    }

    /**
     * Initializes a parameter generation. After this method is called,
     * call {@link #generate()}.
     *
     * @param keyLength Generation lengths.
     * @param rando Source for random input.
     * @throws JSAFE_InvalidParameterException
     * @deprecated this class is deprecated
     */
    @Deprecated
    public abstract void generateInit
        (int[] keyLength, SecureRandom rando)
        throws JSAFE_InvalidParameterException;

    /**
     * Initializes a parameter generation using the given sessions. After this
     * method is called, call generate() to perform the generation.
     *
     * @param keyLength Generation lengths.
     * @param rando Source of random input.
     * @param sessions Sessions to use during the generation.
     */
    @Deprecated
    public abstract void generateInit
        (int[] keyLength, SecureRandom rando, JSAFE_Session sessions[])
        throws JSAFE_InvalidParameterException;

    /**
     * Initializes a DSA parameter generation. After this method is called,
     * call {@link #generate()}.
     *
     * @param keyLength Generation lengths.
     * @param rando A source of randomness.
     * @throws JSAFE_InvalidUseException Parameters must be for the DSA algorithm.
     * @throws JSAFE_InvalidParameterException
     * @deprecated this class is deprecated
     */
    @Deprecated
    public void generateFIPSInit(
            int keyLength[], SecureRandom rando)
        throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException
    {
        // Compares against the exact string "DSA", so any other spelling or case is rejected
        // before generation is set up.
        if (!getAlgorithm().equals("DSA"))
            throw new JSAFE_InvalidUseException("Use generateFIPSInit only with " +
                    "DSA parameters.");
        generateInit(keyLength, rando);
    }

    /**
     * Prepares another generation based on the previous generation information.
     * @deprecated this class is deprecated
     * @throws JSAFE_InvalidUseException
     */
    @Deprecated
    public abstract void generateReInit()
            throws JSAFE_InvalidUseException;

    /**
     * Performs the generation set up by
     * {@link #generateInit(int[], SecureRandom)}.
     * @deprecated this class is deprecated
     * @throws JSAFE_InvalidUseException
     **/
    @Deprecated
    public abstract void generate ()
            throws JSAFE_InvalidUseException;


    /**
     * Clones these parameters, copying the parameter data.
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public Object clone () throws CloneNotSupportedException
    {
        JSAFE_Parameters p;
        // super.clone copies field references. The assignments below restate the shared module and
        // random source, and the parameter data is then reloaded through setParameterData.
        p = (JSAFE_Parameters) super.clone();
        p.cryptoModule = cryptoModule;
        p.random = random;
        try {
            // An input error during the copy is swallowed, so the clone may come back with no
            // parameter data rather than throwing.
            p.setParameterData(getParameterData());
        } catch (JSAFE_InputException e) {
            // ignore
        }
        return p;
    }

    /**
     * Check parameterData for good form.
     *
     * @param expectedLength Expected length of the parameterData array.
     * @param parameterData array of bytearrays to check.
     * @throws JSAFE_InputException JSAFE specific exception.
     */
    protected void checkParameterData (int expectedLength, byte[][] parameterData)
        throws JSAFE_InputException
    {
        // A null array and an array of the wrong size are reported the same way.
        if (parameterData == null || parameterData.length != expectedLength)
            throw new JSAFE_InputException("Invalid parameterData length, expected " + expectedLength);
    }

    /**
     * Decodes BER parameters for this algorithm and sets them.
     *
     * @param parameterData Array with one element holding the BER encoding.
     * @throws JSAFE_InputException JSAFE specific exception.
     */
    protected void loadParameterData (byte[][] parameterData)
        throws JSAFE_InputException
    {
        // The BER form holds exactly one element: the encoded parameters.
        checkParameterData(1, parameterData);
        try {
            String derName = DhParamBerEncoder.readAlgorithm(parameterData[0], 0);
            // Substring match. Any encoded algorithm name that contains this object's algorithm
            // name is accepted, e.g. a name containing "DH" when the algorithm is "DH".
            if (derName.indexOf(getAlgorithm()) == -1)
                throw new JSAFE_InputException("Invalid " + getAlgorithm() + " parameters BER.");

            // Replaces domainParams only after the name check passes, so a mismatched encoding
            // leaves the earlier parameters in place.
            domainParams =
                    DhParamBerEncoder.decodeParameters(parameterData[0], 0, cryptoModule);

        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InputException("Invalid " + getAlgorithm() + " parameters BER: " + e.getMessage());
        }
    }

    protected abstract String getParameterName();


    /**
     * Clears the parameters held by this object.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public void clearSensitiveData ()
    {
        // Only the reference is dropped; the algorithm, module and random source are kept.
        domainParams = null;
    }

    protected com.rsa.crypto.SecureRandom getSecureRandom() {
        // Adapts the JDK random held in random to the module's SecureRandom type.
        return JavaSecureRandomAdapter.wrap(random);
    }

    /**
     * {@inheritDoc}
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof JSAFE_Parameters)) return false;
        // Objects with different algorithms are never equal, even when neither has parameters.
        if (!algorithm.equals(((JSAFE_Parameters)other).getAlgorithm())) return false;

        // With no parameters of its own, this object equals any parameters object of the same
        // algorithm, whatever that object holds. The relation is therefore not symmetric.
        if (domainParams == null) return true;

        byte[][] thisParm, otherParm;
        thisParm = getParameterData();
        otherParm = ((JSAFE_Parameters)other).getParameterData();

        // Arrays holding a different number of elements are never equal.
        if (thisParm.length != otherParm.length) return false;
        for (int i = 0; i < otherParm.length; i++) {
            if (!Arrays.equals(thisParm[i], otherParm[i])) return false;
        }
        return true;
    }

    protected DomainParams getDomainParams() {
        return domainParams;
    }

    /**
     * {@inheritDoc}
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public int hashCode()
    {
        // Returns 0 when no domain parameters are set, a state that equals treats as valid.
        return domainParams == null ? 0 : domainParams.hashCode();
    }
}
