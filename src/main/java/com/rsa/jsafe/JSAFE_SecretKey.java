/*
 * Abstract base for legacy secret keys: it holds either raw key material or a password key, both
 * built by a CryptoModule's key builder, along with the bit length, a random source and the
 * algorithm name. The static factories find a module, either by walking a device list under a FIPS
 * context or from a session, and pass construction to JsafeSecretKeyFactory. Callers set material
 * through setSecretKeyData, setKeyData or setPassword, and read it back in clear or BER form.
 * Generation needs generateInit first, which checks and stores the length and random source and
 * then runs the subclass hooks prepareGeneration and applyGenerateParams, in that order, before
 * generate.
 */
package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.AttributedKeyGenerator;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.crypto.ncm.key.NativeKeyBuilder;
import com.rsa.crypto.ncm.key.TokenKey;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.CheckedCryptoModule;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.Cloner;
import com.rsa.cryptoj.cmp.KeyLengths;
import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.cryptoj.cmp.SecretKeyCodec;
import com.rsa.cryptoj.cmp.JsafeSecretKeyFactory;
import com.rsa.cryptoj.cmp.AlgorithmCode;
import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * @deprecated Key objects should now be created through the key builder of a CryptoModule
 */
@Deprecated
public abstract class JSAFE_SecretKey extends JSAFE_Object implements JSAFE_Key {
    private static final long serialVersionUID = 5431287991481089904L;

    @Deprecated
    public static final int ENCRYPT_KEY = 0;
    @Deprecated
    public static final int MAC_KEY = 1;

    private static final String CLEAR_FORMAT = "Clear";
    /**
     * Used for both a bad byte range and a bit length that checkKeyLength rejects, so callers
     * cannot tell the two cases apart by the message.
     */
    protected static final String INVALID_KEY_LENGTH = "Invalid key length.";
    private static final String INVALID_KEY_DATA = "Invalid key data.";
    private static final String INVALID_KEY_FORMAT = "Invalid key format.";
    private static final String NO_PASSWORD_MESSAGE = "Key object not set with password.";
    /**
     * getSalt in this class always throws with this message.
     */
    protected static final String NO_SALT_MESSAGE = "Key object not set with a salt.";

    /**
     * Supplies the key builder and the device type. setPassword, setSecretKeyData, getDevice and
     * delete all dereference it, so it must be set before any of them is called.
     */
    protected CryptoModule module;

    /**
     * Raw key material. It stays null until set or generated, and getActiveKey prefers it over the
     * password key.
     */
    protected SecretKey key;
    protected PasswordKey passwordKey;
    /**
     * Bit length after normalization, stored by generateInit. getAlgorithm appends it for AES, and
     * generateReInit rejects a negative value.
     */
    protected int keyLength;
    /**
     * Stored by generateInit only when the caller passes a generator. A clone receives a new
     * instance, not this one.
     */
    protected SecureRandom random;

    /**
     * Drives getAlgorithm, the KeyLengths bounds and the DES-family length normalization.
     */
    protected String algorithmName;

    /**
     * Turned into generator flags by applyKeyAttributes. A null value means no flags are applied.
     */
    private JSAFE_KeyAttributes keyAttributes;

    protected JSAFE_SecretKey() {
        super();
    }

    /**
     * @deprecated Key objects should now be created by calling
     *             getKeyBuilder() on the CryptoModule object
     *             and then using the builder to create a new Key instance
     * @throws JSAFE_UnimplementedException if algorithm is not supported on any devices
     */
    @Deprecated
    public static JSAFE_SecretKey getInstance(String algorithm, String deviceNames) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createKey(algorithm, deviceNames, GlobalFipsContext.getCurrent());
    }

    /**
     * @deprecated Key objects should now be created by calling
     *             getKeyBuilder() on the CryptoModule object
     *             and then using the builder to create a new Key instance
     * @throws JSAFE_UnimplementedException if algorithm is not supported on any devices
     */
    @Deprecated
    public static JSAFE_SecretKey getInstance(String algorithm, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createKeyFromSession(algorithm, session);
    }

    /**
     * @deprecated Key objects should now be created by calling
     *             getKeyBuilder() on the CryptoModule object
     *             and then using the builder to create a new Key instance
     * @throws JSAFE_UnimplementedException if algorithm is not supported on any devices
     */
    @Deprecated
    public static JSAFE_SecretKey getInstance(String algorithm, String deviceNames, FIPS140Context fips140Context)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createKey(algorithm, deviceNames, fips140Context.getFipsContext());
    }

    /**
     * Tries the parsed device types in order. The first module whose factory call succeeds
     * supplies the key, and an unknown algorithm or an unavailable module moves on to the next
     * device. Once the list runs out, the unsupported-algorithm exception is thrown.
     */
    private static JSAFE_SecretKey createKey(String algorithm, String deviceNames, FipsContext fipsContext)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {

        JSAFE_Object.validateRequest(algorithm, deviceNames);

        DeviceType[] deviceTypes = JSAFE_Object.getDeviceTypes(deviceNames);
        for (DeviceType deviceType : deviceTypes) {
            // A native device ends the whole search at once with the unsupported error, so devices
            // listed after it are never tried.
            if (deviceType.equals(DeviceType.NATIVE)) {
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: "+algorithm);
            }

            try {
                CryptoModule module = ModuleRegistry.getModuleFor(fipsContext, deviceType);
                return JsafeSecretKeyFactory.newSecretKey(algorithm, module);
            } catch (NoSuchAlgorithmException | ModuleUnavailableException ex) {
                // keep trying devices
            }
        }

        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: "+algorithm);
    }

    /**
     * A null algorithm fails with the no-transformation message. A null session fails without
     * asking the registry. Lookup failures become the same unsupported error as the device path.
     */
    private static JSAFE_SecretKey createKeyFromSession(String algorithm, JSAFE_Session session)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {

        if (algorithm == null) {
            throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
        }
        try {
            if (session != null) {
                CryptoModule module = session.getModule();
                return JsafeSecretKeyFactory.newSecretKey(algorithm, module);
            } else {
                // Don't try to get a module
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: "+algorithm);
            }
        } catch (NoSuchAlgorithmException | ModuleUnavailableException e) {
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: "+algorithm);
        }
    }

    /**
     * {@inheritDoc}
     * @deprecated
     */
    @Override
    @Deprecated
    public String getDevice() {
        return module.getDeviceType();
    }

    /**
     * {@inheritDoc}
     * @deprecated
     */
    @Deprecated
    public String[] getDeviceList() {
        // Builds an array of getDeviceCount entries, each holding the same module device name.
        String[] ret = new String[getDeviceCount()];
        Arrays.fill(ret, getDevice());
        return ret;
    }

    protected abstract int getDeviceCount();

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public String getAlgorithm() {
        // Only AES with a positive length gets the bit count appended. For example, AES with
        // keyLength 256 gives "AES256", while DES or a zero length gives the bare name.
        if (keyLength > 0 && algorithmName.equals("AES")) {
            return algorithmName + Integer.toString(keyLength);
        }
        return algorithmName;
    }


    /**
     * @deprecated
     */
    @Deprecated
    public byte[] getSalt() throws JSAFE_InvalidKeyException {
        throw new JSAFE_InvalidKeyException(NO_SALT_MESSAGE);
    }


    /**
     * @deprecated
     */
    @Deprecated
    public void setSalt(byte[] salt, int offset, int length) {
        // stubbed out
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setPassword(char[] password, int offset, int length) {
        // The old password key is cleared and dropped first. A null password or a bad range
        // therefore leaves no password rather than the previous one.
        if (passwordKey != null) {
            passwordKey.clearSensitiveData();
            passwordKey = null;
        }
        if (password == null) {
            return;
        }

        // An out-of-range slice returns silently instead of throwing. For example, offset 2 and
        // length 5 on a 6-char array gives 7 > 6, so the call returns with passwordKey null.
        if (offset < 0 || length < 0 || offset + length > password.length)
            return;
        passwordKey = module.getKeyBuilder().newPasswordKey(password, offset, length);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public char[] getPassword() throws JSAFE_InvalidKeyException {
        if (passwordKey == null) {
            throw new JSAFE_InvalidKeyException(NO_PASSWORD_MESSAGE);
        }
        return passwordKey.getPassword();
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int getMaximumKeyLength() {
        // Both bounds come from KeyLengths by algorithm name, not from the subclass's
        // checkKeyLength.
        return KeyLengths.maximum(algorithmName);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int getMinimumKeyLength() {
        return KeyLengths.minimum(algorithmName);
    }


    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public String[] getSupportedSetFormats() {
        // Reports only the clear format, although validateKeyFormat also lets "KeyToken" through
        // the setters.
        return new String[] {CLEAR_FORMAT};
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public String[] getSupportedGetFormats() {
        // With no key, or empty material, the list is empty, so nothing is offered for export
        // until material is present.
        if (key == null || key.getKeyData() == null || key.getKeyData().length == 0) {
            return new String[0];
        }
        return new String[] {CLEAR_FORMAT};
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public String getKeyWrappingFormat(boolean BERFormat) {
        // The BER name matches what getSecretKeyData(String) accepts. For example, an AES key of
        // 128 bits gives "AES128SecretKeyBER".
        if (!BERFormat) {
            return CLEAR_FORMAT;
        }
        return getAlgorithm() + "SecretKeyBER";
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setSecretKeyData(String format, byte[] data, int offset, int length) 
        throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        // The format is only checked here, and the bytes are then always treated as raw key
        // material.
        validateKeyFormat(format);
        setSecretKeyData(data, offset, length);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setSecretKeyData(byte[] data, int offset, int length) throws JSAFE_InvalidKeyException {
        // Checking data.length - offset < length rather than offset + length avoids int overflow
        // on large values. For example, a 16-byte array with offset 4 and length 16 gives 12 < 16,
        // so the call is rejected.
        if (data == null || offset < 0 || length < 0 || data.length - offset < length) {
            throw new JSAFE_InvalidKeyException(INVALID_KEY_LENGTH);
        }
        // On a native device the slice is copied out only when it is not the whole array. The key
        // is then built by the native builder without any checkKeyLength call.
        if (getDevice().equalsIgnoreCase(DeviceType.NATIVE.toString())) {
            byte[] keyBytes = data;
            if (offset > 0 || length != data.length) {
                keyBytes = new byte[length];
                System.arraycopy(data, offset, keyBytes, 0, length);
            }
            CryptoModule cryptoModule = module;
            // A checked module is unwrapped because the native builder cast needs the delegate's
            // key builder.
            if (cryptoModule instanceof CheckedCryptoModule)
                cryptoModule = ((CheckedCryptoModule)module).getDelegate();
            key = ((NativeKeyBuilder)cryptoModule.getKeyBuilder()).newNativeSecretKey(keyBytes);
        } else {
            // The byte count is converted to bits for the subclass check, so 16 bytes are checked
            // as 128.
            if (!checkKeyLength(length * 8)) {
                throw new JSAFE_InvalidKeyException(INVALID_KEY_LENGTH);
            }
            key = module.getKeyBuilder().newSecretKey(data, offset, length);
        }
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public void setKeyData(String format, byte[][] data) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        validateKeyFormat(format);
        setKeyData(data);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public void setKeyData(byte[][] data) throws JSAFE_InvalidKeyException {
        // Exactly one array is required. An empty outer array or two arrays are both rejected.
        if (data == null || data.length != 1) {
            throw new JSAFE_InvalidKeyException(INVALID_KEY_DATA);
        }
        setSecretKeyData(data[0], 0, data[0].length);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public byte[][] getKeyData(String keyFormat) throws JSAFE_UnimplementedException {
        // "KeyToken", matched case-insensitively, returns the manufacturer ID and key ID and
        // relies on key being a TokenKey. Any other format goes through getSecretKeyData(String),
        // and empty material yields a zero-length outer array.
        if (keyFormat.equalsIgnoreCase("KeyToken")) {
            return getKeyToken();
        } else {
            byte[] secretKeyData = getSecretKeyData(keyFormat);
            if (secretKeyData.length == 0) {
                return new byte[0][];
            }
            return new byte[][] {secretKeyData};
        }
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public byte[][] getKeyData() {
        // Empty material gives a zero-length outer array rather than an array holding one empty
        // array.
        byte[] secretKeyData = getSecretKeyData();
        if (secretKeyData.length == 0) {
            return new byte[0][];
        }
        byte[][] keys = new byte[1][];
        keys[0] = secretKeyData;
        return keys;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public byte[] getSecretKeyData(String keyFormat) throws JSAFE_UnimplementedException {
        // Matching here is case-sensitive, unlike validateKeyFormat, so "clear" is accepted by the
        // setters but rejected here.
        if (CLEAR_FORMAT.equals(keyFormat)) {
            return getSecretKeyData();
        } else if ((getAlgorithm() + "SecretKeyBER").equals(keyFormat)) {
            return getSecretKeyBER();
        } else {
            throw new JSAFE_UnimplementedException(INVALID_KEY_FORMAT);
        }
    }

    /**
     * Casts key to TokenKey for both entries. The token form has two entries, manufacturer ID
     * first and key ID second.
     */
    private byte[][] getKeyToken() {
        byte[][] result = new byte[2][];
        result[0] = ((TokenKey)key).getManufacturerID();
        result[1] = ((TokenKey)key).getKeyID();
        return result;
    }

    /**
     * A temporary clear copy is encoded with the algorithm name and wiped in the finally block, on
     * both success and failure. An invalid-key failure is reported as unimplemented.
     */
    byte[] getSecretKeyBER() throws JSAFE_UnimplementedException {
        byte[] rawkey = null;
        try {
            rawkey = getSecretKeyData();
            return SecretKeyCodec.encodeSecretKey(getAlgorithm(), rawkey);
        } catch (JSAFE_InvalidKeyException ex) {
            throw new JSAFE_UnimplementedException("Cannot compute Secret Key BER.");
        } finally {
            SensitiveData.clear(rawkey);
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public byte[] getSecretKeyData() {
        // Returns a newly allocated array, so callers may wipe it without touching the stored key.
        // It returns an empty array when there is no key or no material.
        if (key == null || key.getKeyData() == null) {
            return new byte[0];
        } else {
            byte[] keyBytes = new byte[key.getKeyData().length];
            System.arraycopy(key.getKeyData(), 0, keyBytes, 0, key.getKeyData().length);
            return keyBytes;
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public abstract boolean checkKeyLength(int bitsToCheck);

    /**
     * @deprecated
     */
    @Deprecated
    public void generateInit(int[] keyLengthList, java.security.SecureRandom personalization) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
        // Passes a null parameters array through to applyGenerateParams.
        generateInit(keyLengthList, personalization, null);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void generateInit(int[] keyLengthList, java.security.SecureRandom random, byte[] ... parameters) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
        // A null list means one default-length entry from KeyLengths. Any list that is not exactly
        // one entry long is rejected.
        if (keyLengthList == null) {
            keyLengthList = new int[1];
            keyLengthList[0] = KeyLengths.defaultLength(algorithmName);
        } else if (keyLengthList.length != 1) {
            throw new JSAFE_InvalidParameterException("Incorrect number of parameters for key generation: expected 1");
        }
        // Normalization runs before the check, so a DES length of 56 is checked and stored as 64.
        int bitsToCheck = normalizeKeyLength(keyLengthList[0]);
        if (!checkKeyLength(bitsToCheck)) {
            throw new JSAFE_InvalidParameterException(INVALID_KEY_LENGTH);
        }
        keyLength = bitsToCheck;

        // A null generator keeps any random source set earlier.
        if (random != null) this.random = JavaSecureRandomAdapter.wrap(random);

        // The subclass prepares generation before its parameters are applied. The order matters
        // because applyGenerateParams runs against the prepared state.
        prepareGeneration();
        applyGenerateParams(parameters);
    }

    protected abstract void prepareGeneration() throws JSAFE_InvalidUseException;

    protected abstract void applyGenerateParams(byte[] ... params) throws JSAFE_InvalidParameterException;

    /**
     * Turns lengths given without DES parity bits into lengths that include them: for 3DES_EDE,
     * 56→64, 112→128 and 168→192; for DES, 56→64; for DESX, 120→192. Zero, negative and other
     * values pass through unchanged.
     */
    private int normalizeKeyLength(int keyLength) {
        if (keyLength <= 0) {
            return keyLength;
        }
        if (algorithmName.equals("3DES_EDE")) {
            if (keyLength == 56) keyLength = 64;
            if (keyLength == 112) keyLength = 128;
            if (keyLength == 168) keyLength = 192;
        } else if (algorithmName.equals("DES")) {
            if (keyLength == 56) keyLength = 64;
        } else if (algorithmName.equals("DESX")) {
            if (keyLength == 120) keyLength = 192;
        }
        return keyLength;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void generateReInit() throws JSAFE_InvalidUseException {
        // Performs only the check and resets nothing; a later generate reuses the stored length
        // and random source.
        if (keyLength < 0) {
            throw new JSAFE_InvalidUseException("Cannot ReInit, object not initialized.");
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public abstract void generate() throws JSAFE_InvalidParameterException;

    /**
     * @deprecated
     */
    @Deprecated
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Key objects are copied through Cloner, so wiping the clone does not wipe this object's
        // keys. The random source is a new instance rather than a shared one.
        JSAFE_SecretKey result = (JSAFE_SecretKey) super.clone();
        result.key = (SecretKey)Cloner.copy(key);
        result.passwordKey = (PasswordKey)Cloner.copy(passwordKey);
        result.keyLength = keyLength;
        result.random = (random == null ? null : random.newInstance());
        result.algorithmName = algorithmName;
        return result;
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public void clearSensitiveData() {
        // Hands both key objects to the wiper but keeps the references, so getActiveKey and
        // getFallbackKey still return them afterwards.
        SecureWipe.wiper.wipe(key);
        SecureWipe.wiper.wipe(passwordKey);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setSecretKeyAttributes(JSAFE_KeyAttributes attributes) {
        keyAttributes = attributes;
    }

    private void validateKeyFormat(String format) throws JSAFE_UnimplementedException {
        // Null is rejected. "Clear" and "KeyToken" are accepted in any case.
        if (format == null || (!format.equalsIgnoreCase(CLEAR_FORMAT) && !format.equalsIgnoreCase("KeyToken"))) {
            throw new JSAFE_UnimplementedException(INVALID_KEY_FORMAT);
        }
    }

    // Prefers the secret key over the password key
    SecretKey getActiveKey() {
        // getActiveKey and getFallbackKey return null when neither key is set, and differ only
        // when both are set.
        return key == null ? passwordKey : key;
    }

    // Prefers the password key over the secret key
    SecretKey getFallbackKey() {
        return passwordKey == null ? key : passwordKey;
    }

    protected void applyKeyAttributes(KeyGenerator gen) {
        // A null flag list leaves the generator untouched. Otherwise the generator must be an
        // AttributedKeyGenerator, and each code is set with its flag state.
        List<AlgorithmCode> codes = JSAFE_KeyAttributes.toFlags(keyAttributes);
        if (codes != null) {
            AttributedKeyGenerator ngen = (AttributedKeyGenerator)gen;
            for (AlgorithmCode flag : codes) {
                ngen.setAttribute(flag.getCode(), flag.isFlagged());
            }
        }
    }

    /**
     * @deprecated
     * @see com.rsa.crypto.Key#delete
     */
    @Override
    @Deprecated
    public void delete() throws SecurityException {
    	// Acts only for a native device that holds a key, which must be a DeviceKey. A device
    	// failure is rethrown as SecurityException, and every other case does nothing.
    	if (module.getDeviceType().equalsIgnoreCase(DeviceType.NATIVE.toString()) && key != null) {
            DeviceKey deviceKey = (DeviceKey)key;
            try {
                deviceKey.deleteKeyFromDevice();
            } catch (CryptoException ce) {
                throw new SecurityException(ce);
            }
    	}
    }
}
