package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.NcmPrivateKey;
import com.rsa.cryptoj.cmp.AsymmetricKeyFactory;
import com.rsa.cryptoj.cmp.CheckedCryptoModule;
import com.rsa.cryptoj.cmp.Cloner;
import com.rsa.cryptoj.cmp.CipherNameResolver;
import com.rsa.cryptoj.cmp.ByteArrayUtil;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.KeyAttributes;
import com.rsa.cryptoj.cmp.KeyDecoder;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.SecureWipe;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The base class for all PrivateKey objects.
 *
 * @deprecated this class is deprecated
 */
@Deprecated
public abstract class JSAFE_PrivateKey extends JSAFE_Object implements JSAFE_Key
{
    private static final long serialVersionUID = -2153277594499427586L;

    protected final static String UNSUPPORTED_FORMAT_MESSAGE =
        "Unsupported format: ";

    private static final int DEFAULT_VALUE = 1;

    /**
     * Internal private key.
     */
    transient protected PrivateKey privateKey;

    /**
     * Crypto module.
     */
    transient protected CryptoModule cryptoModule;

    /**
     * String identifying the algorithm used by the key.
     */
    protected String algorithm;

    /**
     * Encoded key, kept until the key is created on a session.
     */
    protected byte[] encodedKey;

    /**
     * String identifying the device.
     */
    protected String device;

    /**
     * Key token data.
     */
    protected byte[] keyToken;

    /**
     * Indicates that stored data is held.
     */
    protected boolean hasStoredData;

    /**
     * Buffer for stored data.
     */
    protected byte[] storedData;

    /**
     * Transient, like the module and key, so it must be set again by createKey after
     * deserialization.
     */
    private transient FipsContext moduleSpec;

    /**
     * Creates a key for the given module and algorithm.
     */
    protected JSAFE_PrivateKey( CryptoModule module, String algorithm ) {
        cryptoModule = module;
        this.algorithm = algorithm;
    }

    /**
     * Create a JSAFE private key object from PKCS #8 private key information
     * at the specified offset.
     *
     * @param ber A byte array containing a PKCS #8 PrivateKeyInfo.
     * @param offset An offset within the ber byte array.
     * @param hintDevice a list of devices to try.
     *
     * @return A JSAFE private key object.
     *
     * @throws JSAFE_UnimplementedException If the key cannot be created.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_PrivateKey getInstance
        ( byte[] ber, int offset, String hintDevice )
        throws JSAFE_UnimplementedException
    {
        return createFromBer(ber, offset, hintDevice, GlobalFipsContext.getCurrent());
    }

    /**
     * Create a JSAFE private key object from PKCS #8 private key information
     * at the specified offset.
     *
     * @param ber A byte array containing a PKCS #8 PrivateKeyInfo.
     * @param offset An offset within the ber byte array.
     * @param hintDevice a list of devices to try.
     * @param fc the FIPS 140 context being used.
     *
     * @return A JSAFE private key object.
     *
     * @throws JSAFE_UnimplementedException If the key cannot be created.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_PrivateKey getInstance
        (byte[] ber, int offset, String hintDevice, FIPS140Context fc)
        throws JSAFE_UnimplementedException
    {
        return createFromBer(ber, offset, hintDevice, fc.getFipsContext());
    }

    @Deprecated
    public static int getNextBEROffset
        (byte[] ber, int offset) throws JSAFE_UnimplementedException
    {
        try {
            // Returns offset plus the total encoded length of the element at offset, i.e. where
            // the next element starts.
            return (offset + KeyDecoder.decodeLength
                (ber, offset, null, null, null, null));
        } catch (InvalidAlgorithmParameterException e) {
            // The decode error message is dropped; callers only learn that the BER could not be
            // read.
            throw(new JSAFE_UnimplementedException
                ("Could not read BER data."));
        }
    }

    /**
     * Create a JSAFE private key object of the specified algorithm.
     *
     * @param transformation The full name of the algorithm to be used.
     * @param hintDevice A list of devices to try, in order.
     *
     * @return A JSAFE private key object.
     *
     * @exception JSAFE_UnimplementedException If the requested
     *   algorithm is not available on any of the devices.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_PrivateKey getInstance
            (String transformation, String hintDevice)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createKey(transformation, null, hintDevice, GlobalFipsContext.getCurrent(), null, null);
    }

    /**
     * Create a JSAFE private key object of the specified algorithm.
     *
     * @param transformation The full name of the algorithm to be used.
     * @param hintDevice A list of devices to try, in order.
     * @param fc the FIPS 140 context being used.
     *
     * @return A JSAFE private key object.
     *
     * @exception JSAFE_UnimplementedException If the requested
     *   algorithm is not available on any of the devices.
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_PrivateKey getInstance
        (String transformation, String hintDevice, FIPS140Context fc)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        return createKey(transformation, null, hintDevice, fc.getFipsContext(), null, null);
    }

    private static JSAFE_PrivateKey createFromBer
            (byte[] ber, int offset, String hintDevice, FipsContext fips)
            throws JSAFE_UnimplementedException {
        try {
            // An offset of 0 reuses the caller's array without copying. Any other offset is
            // range-checked, then the tail from offset to the end is copied.
            byte[] encodedKey = ber;
            if (offset > 0) {
                JSAFE_Object.checkOffset(ber, offset);
                encodedKey = ByteArrayUtil.copyRange(ber, offset, ber.length - offset);
            }
            return createKey(null, encodedKey, hintDevice, fips, null, null);
        } catch (JSAFE_InvalidParameterException e) {
            throw new JSAFE_UnimplementedException(e);
        }
    }

    /**
     * Also called from initFromSessions with an existing key and its sessions. In that case the
     * NCM branch fills in the module of an already-created key instead of building a new one.
     */
    private static JSAFE_PrivateKey createKey(
            String algorithm, byte[] encodedKey, String hintDevice, FipsContext fips,
            JSAFE_Session[] sessions, JSAFE_PrivateKey key)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {

        if (encodedKey == null) {
            // Only a named algorithm is checked for support up front; an encoded key gets its
            // algorithm from the encoding.
            validateRequest(algorithm, hintDevice);
        }

        try {
            // hintDevice must be non-null here; getInstance with a null device fails with
            // NullPointerException.
            if (hintDevice.equalsIgnoreCase(DeviceType.NCM.toString())) {
                if (key == null) {
                    key = AsymmetricKeyFactory.newPrivateKey(algorithm, null);
                    // Fields are set directly so the key can be bound to a session later, when
                    // initFromSessions sees a null cryptoModule.
                    key.moduleSpec = fips;
                    key.algorithm = algorithm;
                    key.encodedKey = encodedKey;
                    key.device = DeviceType.NCM.toString();
                }
                // Without sessions the NCM key is returned unbound, with a null cryptoModule.
                // Binding needs exactly one session.
                if (sessions == null) {
                    return key;
                } else if ((sessions == null) || (sessions.length != 1)) {
                    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
                }
                key.cryptoModule = sessions[0].getCryptoModule();
                if (key.keyToken != null) {
                    try {
                        // A stored key token is replayed through setKeyData so the device key is
                        // attached to the new module. The first element is empty.
                        key.setKeyData("KeyToken", new byte[][] {new byte[0], key.keyToken});
                    } catch (JSAFE_InvalidKeyException e) {
                        throw new JSAFE_InvalidParameterException(e);
                    }
                }
                return key;
            }
        } catch (NoSuchAlgorithmException | ModuleUnavailableException e) {
            // Proceed to next device.
        }

        // The NCM branch fell through, so fall back to walking the device list. NCM appearing in
        // that list is an error, because it can only be reached through the branch above.
        DeviceType[] deviceTypes = getDeviceTypes(hintDevice);
        String realAlgorithm = CipherNameResolver.resolve(algorithm);
        for (DeviceType deviceType : deviceTypes) {
            if (deviceType.equals(DeviceType.NCM)) {
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
            }
            try {
                CheckedCryptoModule cm = ModuleRegistry.getModuleFor(fips, deviceType);

                if (encodedKey == null) {
                    return AsymmetricKeyFactory.newPrivateKey(realAlgorithm, cm);
                } else {
                    // An encoded key is always decoded from index 0, because createFromBer has
                    // already cut it down to start there.
                    return AsymmetricKeyFactory.wrapPrivateKey(KeyDecoder.decode(encodedKey, 0, cm), cm);
                }
            } catch (ModuleUnavailableException | CryptoException e) {
                // Proceed to next device
            }
        }

        // Reached when hintDevice yields no device types or every module failed. No algorithm name
        // is included, because for an encoded key none is known.
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: ");
    }

    /**
     * No-op once a module is bound. Otherwise it finishes the lazy NCM creation using the stored
     * algorithm, encoding, device and FIPS context.
     */
    void initFromSessions(JSAFE_Session[] sessions) throws JSAFE_InvalidKeyException {
        if (cryptoModule == null) {
            try {
                createKey(algorithm, encodedKey, device, moduleSpec, sessions, this);
            } catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidKeyException(e);
            } catch (JSAFE_InvalidParameterException e) {
                throw new JSAFE_InvalidKeyException(e);
            }
        }
    }



    // Create key on given session.
    /**
     * @deprecated this class is deprecated
     */
    @Deprecated
    public static JSAFE_PrivateKey getInstance
        (String transformation, JSAFE_Session session)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        return createOnSession(transformation, session);
    }

    private static JSAFE_PrivateKey createOnSession
            (String transformation, JSAFE_Session session)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (transformation == null) {
            throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
        }

        try {
            if (session == null) {
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
            }
            return AsymmetricKeyFactory.newPrivateKey(transformation, session.getCryptoModule());
        } catch (NoSuchAlgorithmException | ModuleUnavailableException e) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
        }
    }


    /**
     * Returns the device associated with this object.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public String getDevice()
    {
        // Before binding, a lazily created key reports the device name recorded at creation.
        if (cryptoModule != null) {
            return cryptoModule.getDeviceType();
        }
        return device;
    }

    /**
     * @deprecated this class is deprecated
     */
    @Deprecated
    public String[] getDeviceList()
    {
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
    @Override
    public String getAlgorithm()
    {
        return algorithm;
    }


    /**
     * Implements Cloneable for private key objects.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public Object clone () throws CloneNotSupportedException
    {
        JSAFE_PrivateKey key;
        key = (JSAFE_PrivateKey) super.clone();
        // Deep-copies the internal key and the stored bytes, so wiping the clone does not wipe
        // this object's copies.
        key.privateKey = (PrivateKey) Cloner.copy(privateKey);
        key.storedData = Cloner.copy(storedData);
        return key;
    }


    /**
     * Gets the default format that keys are wrapped in.
     *
     * @param priv Unused.
     *
     * @return The algorithm name followed by "PrivateKeyBER".
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public String getKeyWrappingFormat (boolean priv)
    {
        return getAlgorithm() + "PrivateKeyBER";
    }


    /**
     * Compares keydata of the given object with that of this.  The objects
     * must be for the same algorithm.
     *
     * @param other Other object to compare to.
     */
    @Deprecated
    public boolean dataEquals(Object other)
    {
        if (!(other instanceof JSAFE_PrivateKey)) return false;
        if (!((JSAFE_PrivateKey)other).getAlgorithm().equals(getAlgorithm()))
            return false;
        // Stored encodings are compared only when both keys hold them. Otherwise both keys' data
        // is fetched in the default format.
        if (hasStoredData && ((JSAFE_PrivateKey)other).hasStoredData)
            return Arrays.equals(storedData, ((JSAFE_PrivateKey)other).storedData);

        byte[][] myData, otherData;
        myData = getKeyData();
        otherData = ((JSAFE_PrivateKey)other).getKeyData();

        if (myData.length != otherData.length) return false;

        for (int i = 0; i < otherData.length; i++) {
            if (!Arrays.equals(otherData[i], myData[i])) return false;
        }
        return true;
    }

    /**
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public boolean equals(Object other)
    {
        return dataEquals(other);
    }

    /**
     * {@inheritDoc}
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public int hashCode()
    {
        try {
            CRC32 crcgen = new CRC32();
            // Hashes the BER encoding, so keys that are equal by key data hash alike. Returns -1
            // when that format is not available.
            crcgen.update(getKeyData(algorithm + "PrivateKeyBER")[0]);
            return (int)crcgen.getValue();
        } catch (JSAFE_UnimplementedException e) {
            return -1;
        }
    }

    protected void clearStoredData()
    {
        // The array is wiped but the reference is kept, so storedData holds wiped bytes until it
        // is replaced.
        hasStoredData = false;
        SecureWipe.INSTANCE.wipe(storedData);
    }

    protected void storeData(byte[] derKey)
    {
        hasStoredData = true;
        // Keeps the caller's array without copying; a later clearStoredData wipes that same array.
        storedData = derKey;
    }

    protected byte[] getStoredData() {
        // Returns a copy so callers cannot change the stored bytes. Throws NullPointerException if
        // nothing was ever stored.
        return (byte[])storedData.clone();
    }

    /**
     * Sets the key data based on specified format.
     *
     * @param format The formatting information of the key.
     * @param keyData The array of byte arrays containing the key information.
     * @deprecated this class is deprecated
     * @throws JSAFE_InvalidKeyException If the data cannot be used as a key.
     * @throws JSAFE_UnimplementedException If the format is not supported.
     */
    @Deprecated
    @Override
    public abstract void setKeyData (String format, byte keyData[][])
        throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

    /**
     * The maximum length of a key that can be accepted by this Key.
     *
     * @return the maximum key length.
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public abstract int getMaximumKeyLength();

    /**
     * The minimum length of a key that can be accepted by this Key.
     *
     * @return the minimum key length.
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public abstract int getMinimumKeyLength();

    /**
     * Obtains a list of Strings which contains formats of keys that can
     * be gotten by getKeyData(format).
     *
     * @return a String array containing supported get formats.
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public abstract String[] getSupportedGetFormats ();

    /**
     * Obtains a list of Strings which contains formats of keys that can
     * be set with setKeyData(format).
     *
     * @return a String array containing supported set formats.
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public abstract String[] getSupportedSetFormats ();


    /**
     * Gets an array of bytearrays containing the information representing
     * the key in the given format.
     *
     * @deprecated this class is deprecated
     * @param format The requested format.
     * @return The key data.
     * @throws JSAFE_UnimplementedException If the format is not supported.
     */
    @Deprecated
    @Override
    public abstract byte[][] getKeyData(String format)
            throws JSAFE_UnimplementedException;

    /**
     * Gets a list of bytearrays containing the information representing
     * the key in the default format.
     *
     * @deprecated this class is deprecated
     * @return A byte[][] containing the key information.
     */
    @Deprecated
    @Override
    public abstract byte[][] getKeyData();

    /**
     * Sets the key data in the default format.
     *
     * @param keyData Array of byte[] containing key data.
     * @throws JSAFE_InvalidKeyException If the data cannot be used as a key.
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public abstract void setKeyData (byte[][] keyData)
            throws JSAFE_InvalidKeyException;

    /**
     * Wipes the stored data and the internal key.
     *
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public void clearSensitiveData()
    {
        clearStoredData();
        // Wiped before the reference is dropped, so the key material does not stay reachable in
        // memory after the clear.
        SecureWipe.INSTANCE.wipe(privateKey);
        privateKey = null;
    }

    protected abstract boolean hasKeyData();

    /**
     * Gets the private key.
     */
    protected PrivateKey getPrivateKey() {
        return privateKey;
    }

    PrivateKey toPrivateKey(CryptoModule cm) {
        try {
            if (privateKey == null) return null;
            Key key = KeyAttributes.convertKey(privateKey, cm);
            // Prefers a key already registered for the target module. Otherwise a clone is
            // returned, so the caller can wipe it without affecting this key.
            return (PrivateKey)(key == null ? privateKey.clone() : key);
        } catch (Throwable t) {
            // Rethrows checked exceptions from the lookup or clone without declaring them.
            throw sneakyThrow(t);
        }
    }


    protected abstract byte[] encodeKeyData();

    protected abstract DomainParams getDomainParameters();


    /**
     * Checks that keyData has the expected number of elements.
     */
    protected void checkKeyDataLength (int expectedLength, byte[][] keyData)
            throws JSAFE_InvalidKeyException {
        if ((keyData == null) || (keyData.length != expectedLength))
            throw new JSAFE_InvalidKeyException("Invalid key data length, expected "
                + expectedLength);
    }


    /**
     * Creates the internal key from keyData and wipes the previous one.
     * @throws JSAFE_InvalidKeyException If the keyData is not valid.
     */
    protected void loadKeyData (byte[][] keyData) throws JSAFE_InvalidKeyException {
        try {
            // Stored data is cleared even if parsing fails below, leaving the old key but no
            // stored copy.
            clearStoredData();

            PrivateKey old = privateKey;
            privateKey = KeyDecoder.parse(getAlgorithm(), keyData, cryptoModule);
            // The old key is wiped only after the new one parses, so a failed parse leaves the
            // previous key usable.
            SecureWipe.INSTANCE.wipe(old);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidKeyException("Couldn't create key with given data:" +
                    e.getMessage());
        }
    }

    /**
     * Decodes the BER key in keyData, which must have one element, and
     * sets it if it is for this algorithm.
     *
     * @throws JSAFE_InvalidKeyException If the keyData is not valid.
     */
    protected void loadKeyBer (byte[][] keyData)
            throws JSAFE_InvalidKeyException {
        try {
            checkKeyDataLength(1, keyData);

            clearStoredData();
            PrivateKey pk = KeyDecoder.decode(keyData[0], 0, cryptoModule);
            // The decoded key must be for exactly this algorithm; a mismatch leaves privateKey
            // unchanged.
            if (!pk.getAlg().equals(getAlgorithm())) {
                throw new JSAFE_InvalidKeyException("Invalid " +
                        getAlgorithm() + " key BER.");
            }
            privateKey = pk;
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidKeyException (e.getMessage());
        }
    }

    /**
     * Left-pads data with zero bytes to the required length.
     * If data is too short, a new byte array with required length is allocated and filled,
     * and the source data is wiped.
     *
     * @param data source data.
     * @param length required length of the result.
     * @return data padded to the desired length.
     */
    protected byte[] padToLength(byte[] data, int length) {
        if (data.length < length) {
            byte[] paddedData = new byte[length];
            // Copies into the low-order end. Example: 3 bytes padded to 5 gives two zero bytes,
            // then the data.
            System.arraycopy(data, 0, paddedData, length - data.length, data.length);
            // The source is wiped when padded, so callers must not reuse data after a shorter
            // input. Longer or equal input is returned as is, not copied.
            SecureWipe.INSTANCE.wipe(data);
            return paddedData;
        } else {
            return data;
        }
    }


    /**
     * @deprecated this class is deprecated
     */
    @Deprecated
    @Override
    public void delete() throws SecurityException {
        // Only NCM keys are removed from a device; for other devices this does nothing. Throws
        // NullPointerException if no module is bound.
        if (cryptoModule.getDeviceType().equalsIgnoreCase(DeviceType.NCM.toString())) {
            NcmPrivateKey ncmKey = (NcmPrivateKey)privateKey;
            try {
                ncmKey.deleteKeyFromDevice();
            } catch (CryptoException e) {
                throw new SecurityException(e);
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable passes through unwrapped. The declared
        // return type only lets callers write "throw".
        throw (T) thrown;
    }
}
