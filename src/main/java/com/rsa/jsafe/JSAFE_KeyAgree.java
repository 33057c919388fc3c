package com.rsa.jsafe;

import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.cryptoj.cmp.ModuleUnavailableException;
import com.rsa.cryptoj.cmp.DhParamBerEncoder;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.GlobalFipsContext;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.ModuleRegistry;
import com.rsa.cryptoj.cmp.ParamEquality;
import com.rsa.cryptoj.cmp.Cloner;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.cryptoj.cmp.ByteArrayUtil;
import com.rsa.cryptoj.cmp.CipherNameResolver;
import com.rsa.cryptoj.cmp.BerCodec;
import com.rsa.cryptoj.cmp.AsymmetricKeyFactory;
import com.rsa.cryptoj.cmp.ParameterFactory;
import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;

import java.util.Arrays;

/**
 * The <code>JSAFE_KeyAgree</code> class implements the Diffie-Hellman and
 * Elliptic Curve Diffie-Hellman key agreement algorithms.
 * <p>
 * This class has no public constructor. To obtain a
 * <code>JSAFE_KeyAgree</code> object, call
 * {@link JSAFE_KeyAgree#getInstance(String,String) getInstance}.
 * 
 * @see JSAFE_Object
 */
@Deprecated
public final class JSAFE_KeyAgree extends JSAFE_Object {

    private static final long serialVersionUID = -8376703800168183266L;

    /**
     * The states are ordered NEW < INITIALIZED < PHASE1 < DONE, and the checks below compare them
     * with < and >=. Renumbering them or adding a state in between changes which calls are
     * allowed.
     */
    protected static final int STATE_NEW = 0;

    protected static final int STATE_INITIALIZED = 1;

    protected static final int STATE_PHASE1 = 2;

    protected static final int STATE_DONE = 3;

    private static final String MSG_IMPROPER_CALL_ORDER = "Improper method call order.";

    private static final String MSG_RANDOM_NOT_SET = "Random number generator not set.";

    private static final String MSG_PARAMS_NOT_SET = "Parameters have not been set.";

    private static final String MSG_PRIVATE_VALUE_NULL = "Private value is null.";

    private KeyAgreement agreement;

    private final CryptoModule module;

    private final String algorithm;

    private int state;

    private PrivateKey privateKey;

    private PublicKey publicKey;

    private PublicKey peerPublicKey;

    private DomainParams params;

    private SecureRandom random;

    /**
     * Used by the byte-based factory, where the decoded encoding already carries the domain
     * parameters.
     */
    private JSAFE_KeyAgree(CryptoModule module, KeyAgreement agr,
            DomainParams params) {
        this(module, agr);
        this.params = params;
    }

    private JSAFE_KeyAgree(CryptoModule module, KeyAgreement agr) {
        this.module = module;
        agreement = agr;
        // The name comes from the agreement, so it is the resolved name, not necessarily the
        // string the caller passed.
        algorithm = agreement.getAlg();
    }

    /**
     * Constructs a new <code>JSAFE_KeyAgree</code> object from a DER encoded
     * algorithm identifier (for example, the one returned from
     * {@link #getDERAlgorithmID getDERAlgorithmID}). Each device in
     * <code>deviceList</code> is tried until one succeeds.
     * 
     * @param encodedDHAlgorithmID
     *            The DER encoded algorithm identifier.
     * @param startingOffset
     *            An index into the buffer where the encoded data begins.
     * @param deviceList
     *            The list of devices to try.
     * 
     * @return A <code>JSAFE_KeyAgree</code> object constructed on the first
     *         device that supports it.
     * 
     * @throws JSAFE_InvalidParameterException
     *             If the encoded parameters are not valid.
     * @throws JSAFE_UnimplementedException
     *             If the algorithm is not supported on any of the devices.
     */
    @Deprecated
    public static JSAFE_KeyAgree getInstance(byte[] encodedDHAlgorithmID,
            int startingOffset, String deviceList)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createFromBytes(encodedDHAlgorithmID, startingOffset, deviceList,
                GlobalFipsContext.getCurrent());
    }

    /**
     * Same as {@link #getInstance(byte[], int, String)}, using the given
     * FIPS 140 context.
     */
    @Deprecated
    public static JSAFE_KeyAgree getInstance(byte[] encodedDHAlgorithmID,
            int startingOffset, String deviceList, FIPS140Context context)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createFromBytes(encodedDHAlgorithmID, startingOffset, deviceList,
                context.getFipsContext());
    }

    /**
     * Constructs a new <code>JSAFE_KeyAgree</code> object for the named
     * Diffie-Hellman or Elliptic Curve key agreement algorithm. Each device in
     * <code>deviceList</code> is tried until one succeeds.
     * 
     * @param keyAgreeAlgorithm
     *            The name of the key agreement algorithm.
     * @param deviceList
     *            The list of devices to try.
     * 
     * @return A <code>JSAFE_KeyAgree</code> object constructed on the first
     *         device that supports it.
     * 
     * @throws JSAFE_UnimplementedException
     *             If either argument is <code>null</code> or the algorithm is
     *             not supported on any of the devices.
     */
    @Deprecated
    public static JSAFE_KeyAgree getInstance(String keyAgreeAlgorithm,
            String deviceList) throws JSAFE_UnimplementedException,
            JSAFE_InvalidParameterException {
        return createFromNames(keyAgreeAlgorithm, deviceList,
                GlobalFipsContext.getCurrent());
    }

    /**
     * Same as {@link #getInstance(String, String)}, using the given FIPS 140
     * context.
     */
    @Deprecated
    public static JSAFE_KeyAgree getInstance(String keyAgreeAlgorithm,
            String deviceList, FIPS140Context context)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createFromNames(keyAgreeAlgorithm, deviceList,
                context.getFipsContext());
    }

    /**
     * Returns the offset to the beginning of the next BER encoded object in
     * the buffer.
     * 
     * @param buffer
     *            The data buffer.
     * @param offset
     *            An index into the buffer where the encoded data begins.
     * 
     * @return The offset to the start of the next encoded object.
     * 
     * @throws JSAFE_UnimplementedException
     *                 If the buffer cannot be decoded.
     */
    @Deprecated
    public static int getNextBEROffset(byte[] buffer, int offset)
            throws JSAFE_UnimplementedException {
        return BerCodec.nextOffset(buffer, offset);
    }

    private static JSAFE_KeyAgree createFromBytes(byte[] encoded, int start,
            String deviceList, FipsContext context)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        DeviceType[] deviceTypes = getDeviceTypes(deviceList);
        // Each device gets its own decode, because the decoder is built for that device's module.
        // Only NoSuchAlgorithmException and ModuleUnavailableException move on to the next device;
        // any other exception from the try ends the search.
        for (DeviceType deviceType : deviceTypes) {
            try {
                CryptoModule module = ModuleRegistry.getModuleFor(context,
                        deviceType);
                BerCodec decoder = BerCodec.decodeAgreement(encoded, start,
                        module);
                return new JSAFE_KeyAgree(
                        module,
                        module.newKeyAgreement(decoder.getAlgorithmName()),
                        decoder.getDomainParams());
            } catch (NoSuchAlgorithmException e) {
                // continue to next device
            } catch (ModuleUnavailableException e) {
                // continue to next device
            }
        }
        // Also reached when the device list yields no device types.
        throw new JSAFE_UnimplementedException(
                "Algorithm not supported on any devices");
    }

    private static JSAFE_KeyAgree createFromNames(String algName,
            String deviceList, FipsContext context)
            throws JSAFE_UnimplementedException {
        // Null arguments are reported as an unavailable algorithm rather than a
        // NullPointerException. The message shows the null as "null".
        if (algName == null || deviceList == null) {
            throw new JSAFE_UnimplementedException("A "
                    + JSAFE_KeyAgree.class.getSimpleName()
                    + " object of "
                    + algName
                    + " is not available on any of the devices. ("
                    + deviceList + ")");
        }

        DeviceType[] deviceTypes = getDeviceTypes(deviceList);
        // The name is resolved once and reused for every device.
        String mappedAlgoName = CipherNameResolver.resolve(algName);

        for (DeviceType deviceType : deviceTypes) {
            try {
                CryptoModule module = ModuleRegistry.getModuleFor(context,
                        deviceType);
                return new JSAFE_KeyAgree(module,
                        module.newKeyAgreement(mappedAlgoName));
            } catch (NoSuchAlgorithmException e) {
                // continue to next device
            } catch (ModuleUnavailableException e) {
                // continue to next device
            }
        }
        throw new JSAFE_UnimplementedException(
                "Algorithm not supported on any devices");
    }

    /**
     * Clears the parameters and wipes the agreement object and all keys held
     * by this object.
     */
    @Override
    @Deprecated
    public void clearSensitiveData() {
        // The parameters are dropped by reference, not wiped. The random generator is not touched.
        params = null;
        SecureWipe.wiper.wipe(agreement);
        SecureWipe.wiper.wipe(privateKey);
        SecureWipe.wiper.wipe(publicKey);
        SecureWipe.wiper.wipe(peerPublicKey);
    }

    /**
     * Returns a clone of this <code>JSAFE_KeyAgree</code> object, including
     * its state.
     * 
     * @return A duplicate <code>JSAFE_KeyAgree</code> object.
     * 
     * @throws CloneNotSupportedException
     *             If the object cannot be cloned.
     */
    @Override
    @Deprecated
    public Object clone() throws CloneNotSupportedException {
        JSAFE_KeyAgree clone = (JSAFE_KeyAgree) super.clone();
        // clone->{module, algorithm} same
        clone.agreement = (KeyAgreement) agreement.clone();
        clone.privateKey = (PrivateKey) Cloner.copy(privateKey);
        clone.publicKey = (PublicKey) Cloner.copy(publicKey);
        clone.peerPublicKey = (PublicKey) Cloner.copy(peerPublicKey);
        clone.params = params;
        // The clone gets a new instance from the generator rather than the same object. A null
        // generator stays null.
        clone.random = random == null ? null : random.newInstance();
        return clone;
    }

    /**
     * Generates a new key pair from the parameters set and returns its public
     * key. The object must be initialized with
     * {@link #keyAgreeInit keyAgreeInit} first.
     * 
     * @return The generated public key.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object is not in the initialized state or no
     *             parameters have been set.
     */
    @Deprecated
    public JSAFE_PublicKey generateMyPublicValue()
            throws JSAFE_InvalidUseException {
        // Only INITIALIZED is accepted. Calling this twice needs keyAgreeReInit in between, and
        // the second call then replaces the key pair.
        if (state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }
        // The new key pair must exist before initAgreement, which binds the agreement to the new
        // private key. Swapping the two steps would leave the agreement on the old key.
        generateKeyPair(params, random);
        initAgreement();
        state = STATE_PHASE1;
        return AsymmetricKeyFactory.wrapPublicKey(publicKey, module);
    }

    private void generateKeyPair(DomainParams params, SecureRandom rand)
            throws JSAFE_InvalidUseException {
        if (params == null) {
            throw new JSAFE_InvalidUseException("Params should not be null.");
        }
        // The old own key pair is wiped before it is overwritten, including when this is a repeat
        // after keyAgreeReInit.
        SecureWipe.wiper.wipe(privateKey);
        SecureWipe.wiper.wipe(publicKey);
        String alg = isEC() ? "EC" : "DH";
        KeyPairGenerator generator = null;
        try {
            generator = module.newKeyPairGenerator(alg);
            generator.initialize(params, rand);
            KeyPair kp = generator.generate();
            privateKey = kp.getPrivate();
            publicKey = kp.getPublic();
        } catch (CryptoException e) {
            throw new JSAFE_InvalidUseException(e);
        } finally {
            // The generator is wiped on success and on failure alike.
            SecureWipe.wiper.wipe(generator);
        }
    }

    /**
     * Generates the shared secret with the public key of the other party given
     * earlier to {@link #keyAgreeInit keyAgreeInit}.
     * 
     * @return The shared secret.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object has not been initialized, the secret has
     *             already been generated, or no public key of the other party
     *             has been given.
     */
    @Deprecated
    public byte[] generateSharedSecret() throws JSAFE_InvalidUseException {
        // Both INITIALIZED and PHASE1 are accepted. A peer key must already be held, set by a
        // public-key keyAgreeInit and not cleared by keyAgreeReInit.
        if (state < STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(
                    "KeyAgreement has not been initialized.");
        }
        if (state >= STATE_DONE) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }
        if (peerPublicKey == null) {
            throw new JSAFE_InvalidUseException(
                    "Public key of target must be given.");
        }
        // The last-phase flag is true, and the state moves to DONE. A second call is rejected
        // until the object is initialized again.
        agreement.doPhase(peerPublicKey, true);
        state = STATE_DONE;
        return agreement.getSecret();
    }

    /**
     * Generates the shared secret into the given buffer. The own public value
     * must have been generated first.
     * 
     * @param sharedValue
     *            Target buffer to hold the shared secret.
     * @param startingOffset
     *            Represents where to write information into the buffer.
     * 
     * @return The length of the output placed into the buffer.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the methods are called out of order.
     */
    @Deprecated
    public int generateSharedSecret(byte[] sharedValue, int startingOffset)
            throws JSAFE_InvalidUseException {
        // This overload needs PHASE1, so the own public value must already have been generated.
        // The no-argument form it calls also accepts INITIALIZED.
        if (state < STATE_PHASE1 || state >= STATE_DONE) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }

        byte[] result = generateSharedSecret();
        // No room check here. System.arraycopy throws IndexOutOfBoundsException if the buffer is
        // too short, and that happens after the state has already reached DONE.
        System.arraycopy(result, 0, sharedValue, startingOffset, result.length);
        return result.length;
    }

    /**
     * Generates the shared secret with the given public key of the other
     * party.
     * 
     * @param publicKey
     *            The public key of the other party.
     * 
     * @return The shared secret value.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object is not in the initialized state.
     * @throws JSAFE_InvalidKeyException
     *             If the public key is <code>null</code> or empty.
     */
    @Deprecated
    public byte[] generateSharedSecret(JSAFE_PublicKey publicKey)
            throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        // Only INITIALIZED is accepted. After keyAgreePhase1 the object is in PHASE1, and this
        // overload fails; keyAgreePhase2 is the matching call there.
        if (state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }
        if (publicKey == null || publicKey.getPublicKey() == null) {
            throw new JSAFE_InvalidKeyException("PublicKey must not be null");
        }
        // The converted peer key lives only for this call. The finally clears it even when doPhase
        // throws.
        PublicKey pub = publicKey.toPublicKey(module);
        try {
            agreement.doPhase(pub, true);
        } finally {
            pub.clearSensitiveData();
        }
        state = STATE_DONE;
        return agreement.getSecret();
    }

    /**
     * Generates the shared secret with the given public key of the other party
     * into the given buffer.
     * 
     * @param publicKey
     *            The public key of the other party.
     * @param output
     *            Target buffer to hold the shared secret.
     * @param offset
     *            Represents where to write information into the buffer.
     * 
     * @return The length of the output placed into the buffer.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object is not in the initialized state.
     * @throws JSAFE_InvalidKeyException
     *             If the public key is <code>null</code> or empty.
     */
    @Deprecated
    public int generateSharedSecret(JSAFE_PublicKey publicKey, byte[] output,
            int offset) throws JSAFE_InvalidUseException,
            JSAFE_InvalidKeyException {
        if (state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }

        byte[] result = generateSharedSecret(publicKey);
        System.arraycopy(result, 0, output, offset, result.length);
        return result.length;
    }

    /**
     * Returns an empty <code>JSAFE_KeyPair</code> for the key type of this
     * <code>JSAFE_KeyAgree</code>.
     * 
     * @return An empty <code>JSAFE_KeyPair</code> object.
     */
    @Deprecated
    public JSAFE_KeyPair getBlankKeyPair() {
        String type = algorithm;
        // Any name starting with "EC" maps to the "EC" key type. Other names, such as "DH", are
        // resolved as they stand.
        if (type.startsWith("EC")) {
            type = "EC";
        }
        return JSAFE_KeyPair.createWithModule(module,
                CipherNameResolver.resolveKeyName(type));
    }

    /**
     * Returns the DER encoded algorithm identifier for the current
     * parameters. It can be passed to
     * {@link #getInstance(byte[],int,java.lang.String) getInstance}.
     * 
     * @return A DER-encoded byte array that represents the algorithm
     *         identifier.
     * 
     * @throws JSAFE_UnimplementedException
     *             If the algorithm identifier cannot be DER encoded.
     */
    @Deprecated
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        if (params == null) {
            // Without parameters the identifier is encoded with an empty parameter list.
            return BerCodec.encodeAlgorithmId(algorithm, new byte[0][]);
        }
        // The cast follows isEC, so the parameters must be EC parameters for EC names and PQG
        // parameters for the others.
        return isEC() ? DhParamBerEncoder.encode((ECParams) params)
                : DhParamBerEncoder.encode((PQGParams) params);
    }

    /**
     * Returns the type of device on which this object is running.
     * 
     * @return The type of device on which this object is running.
     */
    @Deprecated
    public String getDevice() {
        return module.getDeviceType();
    }

    /**
     * Returns a list holding the device on which this object is running.
     * 
     * @return A one-element array with the device name.
     */
    @Deprecated
    public String[] getDeviceList() {
        String[] result = new String[1];
        Arrays.fill(result, getDevice());
        return result;
    }

    /**
     * Returns the name of the key agreement algorithm that this
     * <code>JSAFE_KeyAgree</code> object uses.
     * 
     * @return The name of the key agreement algorithm.
     */
    @Deprecated
    public String getKeyAgreeAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the output size of this <code>JSAFE_KeyAgree</code>.
     * 
     * @return The size of the output in bytes, or 0 if no parameters are set.
     */
    @Deprecated
    public int getOutputSize() {
        if (params == null) {
            return 0;
        }
        if (isEC()) {
            // Bytes in an uncompressed point, a leading byte plus two coordinates of (fieldSize +
            // 7) / 8 bytes each. For a 256-bit field that is 32 * 2 + 1 = 65; for a 521-bit field
            // it is 66 * 2 + 1 = 133.
            return (((ECParams) params).getFieldSize() + 7) / 8 * 2 + 1;
        }
        // The DH secret is as long as p in whole bytes, rounded up: a 2048-bit p gives 256, a
        // 1025-bit p gives 129.
        return (((PQGParams) params).getP().getBitLength() + 7) / 8;
    }

    /**
     * Returns the private value associated with this
     * <code>JSAFE_KeyAgree</code> object.
     * 
     * @return The encoded private value, or an empty array if there is none.
     */
    @Deprecated
    public byte[] getPrivateValue() {
        // Returns an empty array instead of throwing when there is no private value, or when it
        // cannot be wrapped.
        if (privateKey == null) {
            return new byte[0];
        }

        try {
            return getPrivateValueAsKey().encodeKeyData();
        } catch (JSAFE_InvalidUseException e) {
            return new byte[0];
        }
    }

    /**
     * Copies the private value into the given buffer.
     * 
     * @param encodedPrivateValue
     *            The destination buffer.
     * @param startingOffset
     *            The offset where the key data starts.
     * 
     * @return The length of the copied data.
     */
    @Deprecated
    public int getPrivateValue(byte[] encodedPrivateValue, int startingOffset) {
        // An empty private value copies nothing and returns 0.
        byte[] result = getPrivateValue();
        System.arraycopy(result, 0, encodedPrivateValue, startingOffset,
                result.length);
        return result.length;
    }

    /**
     * Returns the private value as a <code>JSAFE_PrivateKey</code>.
     * 
     * @return The private key.
     * 
     * @exception JSAFE_InvalidUseException
     *                If there is no private value.
     */
    @Deprecated
    public JSAFE_PrivateKey getPrivateValueAsKey()
            throws JSAFE_InvalidUseException {
        if (privateKey == null) {
            throw new JSAFE_InvalidUseException(MSG_PRIVATE_VALUE_NULL);
        }
        return AsymmetricKeyFactory.wrapPrivateKey(privateKey, module);
    }

    /**
     * Returns the shared parameters of the key agreement.
     * 
     * @return The shared parameters.
     * 
     * @exception JSAFE_InvalidUseException
     *                If the parameters have not been set or cannot be
     *                retrieved.
     */
    @Deprecated
    public JSAFE_Parameters getSharedParameters() throws JSAFE_InvalidUseException {
        if (params == null) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }

        try {
            return ParameterFactory.create(params, module, algorithm);
        } catch (JSAFE_UnimplementedException e) {
            throw new JSAFE_InvalidUseException(e);
        }
    }

    /**
     * Initializes this object with the given domain parameters, private key,
     * and random number generator.
     * 
     * @param params
     *            The domain parameters.
     * @param key
     *            The own private key.
     * @param random
     *            The random generator used to generate keys.
     * 
     * @exception JSAFE_InvalidKeyException
     *                If the key is <code>null</code> or does not match the
     *                parameters.
     * @exception JSAFE_InvalidParameterException
     *                If the parameters are not for this algorithm.
     * @exception JSAFE_InvalidUseException
     *                If the parameters are <code>null</code>.
     */
    @Deprecated
    public void keyAgreeInit(JSAFE_Parameters params, JSAFE_PrivateKey key,
            java.security.SecureRandom random)
            throws JSAFE_InvalidParameterException, JSAFE_InvalidKeyException,
            JSAFE_InvalidUseException {
        if (params == null) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }
        // The names are matched as substrings in either direction. With algorithm "ECDH",
        // parameters named "EC" pass because "ECDH" contains "EC". This is looser than
        // checkAlgorithm, which only accepts parameter names contained in the algorithm name.
        if (params.getAlgorithm().indexOf(algorithm) == -1
                && algorithm.indexOf(params.getAlgorithm()) == -1) {
            throw new JSAFE_InvalidParameterException("Invalid " + algorithm
                    + " parameters.");
        }
        if (key == null) {
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm
                    + " private key.");
        }
        // The key and parameters are loaded before initAgreement, so the agreement binds to this
        // key.
        loadPrivateKey(params, key);
        this.random = JavaSecureRandomAdapter.wrap(random);
        initAgreement();
        state = STATE_INITIALIZED;
    }

    /**
     * Initializes this object with the given domain parameters, public key of
     * the other party, and random number generator.
     * 
     * @param params
     *            The domain parameters.
     * @param key
     *            The public key of the other party.
     * @param random
     *            The random generator used to generate keys.
     * 
     * @exception JSAFE_InvalidKeyException
     *                If the key is <code>null</code> or does not match the
     *                parameters.
     * @exception JSAFE_InvalidParameterException
     *                If the parameters are not for this algorithm.
     * @exception JSAFE_InvalidUseException
     *                If the random generator or the parameters are
     *                <code>null</code>.
     */
    @Deprecated
    public void keyAgreeInit(JSAFE_Parameters params, JSAFE_PublicKey key,
            java.security.SecureRandom random)
            throws JSAFE_InvalidParameterException, JSAFE_InvalidKeyException,
            JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException(MSG_RANDOM_NOT_SET);
        }
        if (params == null) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }
        checkAlgorithm(params.getAlgorithm());

        if (key == null || key.getPublicKey() == null) {
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm
                    + " public key.");
        }

        loadPublicKey(params, key);
        this.random = JavaSecureRandomAdapter.wrap(random);
        state = STATE_INITIALIZED;
    }

    /**
     * Accepts the parameter name only if it is a substring of the algorithm name. "X942DH" is let
     * through for "DH" first, because "DH" does not contain "X942DH" and would otherwise be
     * rejected.
     */
    private void checkAlgorithm(String paramAlgo)
            throws JSAFE_InvalidParameterException {
        // X9.42 DH parameters are accepted for DH
        if ("DH".equals(algorithm) && "X942DH".equals(paramAlgo))
            return;

        if (algorithm.indexOf(paramAlgo) == -1) {
            throw new JSAFE_InvalidParameterException("Invalid " + algorithm
                    + " parameters." + paramAlgo);
        }

    }

    /**
     * Initializes this object with the given domain parameters and random
     * number generator.
     * 
     * @param params
     *            The domain parameters.
     * @param r
     *            The random generator used to generate keys.
     * 
     * @exception JSAFE_InvalidParameterException
     *                If the parameters are not for this algorithm.
     * @exception JSAFE_InvalidUseException
     *                If the random generator or the parameters are
     *                <code>null</code>.
     */
    @Deprecated
    public void keyAgreeInit(JSAFE_Parameters params,
            java.security.SecureRandom r) throws JSAFE_InvalidParameterException,
            JSAFE_InvalidUseException {
        if (r == null) {
            throw new JSAFE_InvalidUseException(MSG_RANDOM_NOT_SET);
        }
        if (params == null || params.getDomainParams() == null) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }

        if (params.getAlgorithm().indexOf(algorithm) == -1
                && algorithm.indexOf(params.getAlgorithm()) == -1) {
            throw new JSAFE_InvalidParameterException("Invalid " + algorithm
                    + " parameters.");
        }
        random = JavaSecureRandomAdapter.wrap(r);
        // Only the parameters and the random generator change here. Keys held from earlier calls
        // are kept.
        this.params = params.getDomainParams();
        state = STATE_INITIALIZED;
    }

    /**
     * Initializes this object with the given private key and random number
     * generator. If the key has no parameters of its own, parameters must
     * have been set before.
     * 
     * @param key
     *            The own private key.
     * @param r
     *            The random generator used to generate keys.
     * 
     * @exception JSAFE_InvalidKeyException
     *                If the key is <code>null</code> or empty.
     * @exception JSAFE_InvalidUseException
     *                If the random generator is <code>null</code> or no
     *                parameters are available.
     */
    @Deprecated
    public void keyAgreeInit(JSAFE_PrivateKey key, java.security.SecureRandom r)
            throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (r == null) {
            throw new JSAFE_InvalidUseException(MSG_RANDOM_NOT_SET);
        }
        if (key == null || key.getPrivateKey() == null) {
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm
                    + " private key.");
        }
        // A key that carries its own key data supplies the parameters. Otherwise parameters set
        // earlier are required, and the raw value is rebuilt on them.
        if (params == null && !key.hasKeyData()) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }
        SecureWipe.wiper.wipe(peerPublicKey);
        peerPublicKey = null;
        SecureWipe.wiper.wipe(privateKey);
        random = JavaSecureRandomAdapter.wrap(r);
        if (key.hasKeyData()) {
            privateKey = key.toPrivateKey(module);
            if (isEC()) {
                // Parameters from the key replace any set before.
                params = ((ECPrivateKey) privateKey).getParams();
            } else {
                params = ((DHPrivateKey) privateKey).getParams();
            }
        } else {
            privateKey = rebuildPrivateKey(params, key.getPrivateKey());
        }
        initAgreement();
        state = STATE_INITIALIZED;
    }

    /**
     * Initializes this object with the public key of the other party and the
     * given random number generator. If the key has no parameters of its own,
     * parameters must have been set before.
     * 
     * @param publicKey
     *            The public key of the other party.
     * @param r
     *            The random generator used to generate keys.
     * 
     * @exception JSAFE_InvalidKeyException
     *                If the key is <code>null</code>.
     * @exception JSAFE_InvalidUseException
     *                If the random generator is <code>null</code> or no
     *                parameters are available.
     * 
     * @see #keyAgreeInit(JSAFE_Parameters, JSAFE_PublicKey,
     *      java.security.SecureRandom)
     */
    @Deprecated
    public void keyAgreeInit(JSAFE_PublicKey publicKey,
            java.security.SecureRandom r) throws JSAFE_InvalidKeyException,
            JSAFE_InvalidUseException {
        if (r == null) {
            throw new JSAFE_InvalidUseException(MSG_RANDOM_NOT_SET);
        }

        // The held peer key is wiped before the argument checks, so it is gone even if this call
        // then throws.
        SecureWipe.wiper.wipe(peerPublicKey);

        if (publicKey == null) {
            throw new JSAFE_InvalidKeyException("Invalid public key.");
        }

        // A key without its own parameters needs the parameters set earlier
        if (!publicKey.hasEncodedKey() && params == null) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }

        // Use the key's own parameters if it has them, else the ones already
        // set in this KeyAgree
        if (!publicKey.hasEncodedKey()) {
            peerPublicKey = rebuildPublicKey(params, publicKey.getPublicKey());
        } else {
            peerPublicKey = publicKey.toPublicKey(module);
            // A key with its own encoding brings its parameters, and they replace any set before.
            params = publicKey.getDomainParams();
        }

        random = JavaSecureRandomAdapter.wrap(r);
        state = STATE_INITIALIZED;
    }

    /**
     * Initializes this object with the given random number generator, using
     * the parameters already set.
     * 
     * @param r
     *            The random generator used to generate keys.
     * 
     * @exception JSAFE_InvalidUseException
     *                If no parameters have been set or the random generator
     *                is <code>null</code>.
     */
    @Deprecated
    public void keyAgreeInit(java.security.SecureRandom r)
            throws JSAFE_InvalidUseException {
        // Parameters must already be present from an earlier call or from the encoded identifier
        // used at construction.
        if (params == null) {
            throw new JSAFE_InvalidUseException(MSG_PARAMS_NOT_SET);
        }
        if (r == null) {
            throw new JSAFE_InvalidUseException(MSG_RANDOM_NOT_SET);
        }
        random = JavaSecureRandomAdapter.wrap(r);
        state = STATE_INITIALIZED;
    }

    /**
     * Generates a new key pair and returns its encoded public value. The
     * object must be initialized with {@link #keyAgreeInit} first.
     * 
     * @return Encoded public value for the object.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object is not in the initialized state or no
     *             parameters have been set.
     */
    @Deprecated
    public byte[] keyAgreePhase1() throws JSAFE_InvalidUseException {
        if (state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }
        // Same order as generateMyPublicValue: the key pair is generated, then the agreement is
        // bound to it, then the state is set.
        generateKeyPair(params, random);
        initAgreement();
        state = STATE_PHASE1;
        // Names containing "EC" return the encoded public point. All others return DH Y as an
        // octet string.
        if (algorithm.indexOf("EC") != -1) {
            return ((ECPublicKey) publicKey).getPublicPoint().getEncoded();
        }
        return ((DHPublicKey) publicKey).getY().toOctetString();
    }

    /**
     * The agreement is bound to the current own private key. A key failure is reported as a usage
     * error, with the cause message added.
     */
    private void initAgreement() throws JSAFE_InvalidUseException {
        try {
            agreement.init(privateKey);
        } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidUseException("Could not initialize "
                    + e.getMessage());
        }
    }

    /**
     * Generates a new key pair and writes its encoded public value into the
     * given buffer.
     * 
     * @param encodedPhase1
     *            Target buffer to hold the encoded data.
     * @param startingOffset
     *            Represents where to write information into the buffer.
     * 
     * @return The number of bytes written into the byte array.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object is not in the initialized state or no
     *             parameters have been set.
     */
    @Deprecated
    public int keyAgreePhase1(byte[] encodedPhase1, int startingOffset)
            throws JSAFE_InvalidUseException {
        byte[] result = keyAgreePhase1();
        System.arraycopy(result, 0, encodedPhase1, startingOffset,
                result.length);
        return result.length;
    }

    /**
     * Generates the shared secret from the encoded public value of the other
     * party.
     * 
     * @param encodedPhase1
     *            Data received from the other party.
     * @param startingOffset
     *            An index into the buffer where the other party's public
     *            value begins.
     * @param length
     *            The length of the other party's public value in bytes.
     * 
     * @return The shared secret.
     * 
     * @throws JSAFE_InvalidUseException
     *             If no parameters have been set.
     */
    @Deprecated
    public byte[] keyAgreePhase2(byte[] encodedPhase1, int startingOffset,
            int length) throws JSAFE_InvalidUseException {
        // Only the parameters are required here. The state check for the buffer form is done by
        // its caller, the five-argument overload.
        if (params == null) {
            throw new JSAFE_InvalidUseException(
                    "Parameters should not be null.");
        }
        // The previous peer key is wiped before it is replaced by the decoded one.
        SecureWipe.wiper.wipe(peerPublicKey);
        peerPublicKey = decodePublicKey(params, encodedPhase1, startingOffset,
                length);
        agreement.doPhase(peerPublicKey, true);
        state = STATE_DONE;
        return agreement.getSecret();
    }

    /**
     * Generates the shared secret from the encoded public value of the other
     * party into the given buffer. {@link #keyAgreePhase1 keyAgreePhase1}
     * must have been called first.
     * 
     * @param encodedPhase1
     *            Data received from the other party.
     * @param startingOffset
     *            An index into the buffer where the other party's public
     *            value begins.
     * @param keyLenBytes
     *            The length of the other party's public value in bytes.
     * @param sharedSecret
     *            The output buffer for the shared secret.
     * @param sharedOffset
     *            Represents where to write the shared secret into the buffer.
     * 
     * @return The number of bytes written into the byte array.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the methods are called out of order or the output
     *             buffer is too small.
     */
    @Deprecated
    public int keyAgreePhase2(byte[] encodedPhase1, int startingOffset,
            int keyLenBytes, byte[] sharedSecret, int sharedOffset)
            throws JSAFE_InvalidUseException {
        if (state != STATE_PHASE1) {
            throw new JSAFE_InvalidUseException(MSG_IMPROPER_CALL_ORDER);
        }

        byte[] result = keyAgreePhase2(encodedPhase1, startingOffset,
                keyLenBytes);
        // The length is checked before copying, but the secret has already been computed and the
        // state is DONE. If the buffer is too small, the caller must initialize again before
        // retrying.
        if (result.length <= sharedSecret.length - sharedOffset) {
            System.arraycopy(result, 0, sharedSecret, sharedOffset,
                    result.length);
            return result.length;
        }

        throw new JSAFE_InvalidUseException(
                "sharedSecret output buffer is too small.");
    }

    /**
     * Re-initializes this object for a new key agreement, keeping the
     * parameters, the private key and the random generator. The public key of
     * the other party is discarded.
     * 
     * @throws JSAFE_InvalidUseException
     *             If the object has not been initialized.
     */
    @Deprecated
    public void keyAgreeReInit() throws JSAFE_InvalidUseException {
        if (state < STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        }
        // The peer key is wiped and then set to null. Nulling it makes generateSharedSecret()
        // reject the call until a new peer key is given.
        SecureWipe.wiper.wipe(peerPublicKey);
        peerPublicKey = null;
        // The agreement is bound again only when an own private key exists. An object set up with
        // only a peer key returns to INITIALIZED and still needs its own value generated.
        if (privateKey != null) {
            // re-init with private key
            initAgreement();
        }
        state = STATE_INITIALIZED;
    }

    /**
     * EC is chosen by the name prefix alone, and every cast between EC and DH types below relies
     * on this test.
     */
    private boolean isEC() {
        return algorithm.startsWith("EC");
    }

    private PrivateKey rebuildPrivateKey(DomainParams params, PrivateKey key) {
        if (isEC()) {
            // Only the raw private value, D for EC or X for DH, is kept from the key. It is paired
            // with the given parameters.
            return module.getKeyBuilder().newECPrivateKey(
                    ((ECPrivateKey) key).getD().toOctetString(),
                    (ECParams) params);
        }
        return module.getKeyBuilder().newDHPrivateKey(
                ((DHPrivateKey) key).getX().toOctetString(), (PQGParams) params);
    }

    private PublicKey rebuildPublicKey(DomainParams params, PublicKey key) {
        if (isEC()) {
            // Only the point coordinates, or Y for DH, are kept. They are paired with the given
            // parameters.
            return module.getKeyBuilder().newECPublicKey(
                    ((ECPublicKey) key).getPublicPoint().getX(),
                    ((ECPublicKey) key).getPublicPoint().getY(),
                    (ECParams) params);
        }
        return module.getKeyBuilder().newDHPublicKey(
                ((DHPublicKey) key).getY().toOctetString(), (PQGParams) params);
    }

    private PublicKey decodePublicKey(DomainParams params, byte[] buffer,
            int startingOffset, int length) {
        if (isEC()) {
            // For EC the received bytes are split into two coordinate values. For DH the whole
            // range is taken as Y.
            byte[][] coords = ByteArrayUtil.decodeOctetPair(buffer,
                    startingOffset, length);
            return module.getKeyBuilder().newECPublicKey(coords[0], coords[1],
                    (ECParams) params);
        }
        // The range is copied into an array of exactly length bytes, so the key builder sees only
        // the peer value and not the rest of the buffer.
        byte[] key = new byte[length];
        System.arraycopy(buffer, startingOffset, key, 0, length);
        return module.getKeyBuilder().newDHPublicKey(key, (PQGParams) params);
    }

    // Sets the own private key and the domain parameters from the given
    // parameters and key
    private void loadPrivateKey(JSAFE_Parameters systemParams,
            JSAFE_PrivateKey key) throws JSAFE_InvalidUseException,
            JSAFE_InvalidKeyException {
        // The previous own private key is cleared before a new one is loaded.
        if (privateKey != null) {
            privateKey.clearSensitiveData();
        }
        if (isEC()) {
            // For EC, the key parameters must equal the given parameters, or the key is rejected.
            // The parameters are then taken from the converted key.
            if (!ParamEquality.equalECParams((ECParams) systemParams
                    .getDomainParams(), (ECParams) key.getDomainParameters())) {
                throw new JSAFE_InvalidKeyException(
                        "System parameters and key parameters don't match.");
            }
            privateKey = key.toPrivateKey(module);
            params = ((ECPrivateKey) privateKey).getParams();
        } else {
            // For DH, the parameters must come from at least one side, the given parameters or the
            // key.
            if (systemParams.getDomainParams() == null && !key.hasKeyData()) {
                throw new JSAFE_InvalidUseException(
                        "Neither parameters nor key contain domain parameters.");
            }
            PQGParams sysParams = (PQGParams) systemParams.getDomainParams();
            PQGParams keyParams = (PQGParams) key.getDomainParameters();
            // When the given parameters differ from the key's, only the raw private value is kept
            // and rebuilt on the given parameters. Otherwise the key is used with its own
            // parameters.
            if (sysParams != null
                    && !ParamEquality.equalPQG(sysParams, keyParams)) {
                privateKey = rebuildPrivateKey(sysParams, key.getPrivateKey());
                params = sysParams;
            } else {
                privateKey = key.toPrivateKey(module);
                params = keyParams;
            }
        }
    }

    // Sets the other party's public key and the domain parameters from the
    // given parameters and key
    private void loadPublicKey(JSAFE_Parameters systemParams,
            JSAFE_PublicKey key) throws JSAFE_InvalidKeyException {
        // The previous peer key is cleared before a new one is loaded.
        if (peerPublicKey != null) {
            peerPublicKey.clearSensitiveData();
        }
        if (isEC()) {
            // For EC, parameters that differ from the key's cause the key to be rejected, as for
            // private keys.
            if (!ParamEquality.equalECParams((ECParams) systemParams
                    .getDomainParams(), (ECParams) key.getDomainParams())) {
                throw new JSAFE_InvalidKeyException(
                        "System parameters and key parameters don't match.");
            }
            peerPublicKey = key.toPublicKey(module);
            params = ((ECPublicKey) peerPublicKey).getParams();
        } else {
            // For DH, the parameters must come from the given parameters or from the key's own
            // encoding.
            if (systemParams.getDomainParams() == null && !key.hasEncodedKey()) {
                throw new JSAFE_InvalidKeyException(
                        "Neither parameters nor key contain domain parameters.");
            }
            PQGParams sysParams = (PQGParams) systemParams.getDomainParams();
            PQGParams pubParams = (PQGParams) key.getDomainParams();
            DHPublicKey pub = (DHPublicKey) key.getPublicKey();
            params = sysParams != null ? sysParams : pubParams;
            peerPublicKey = module.getKeyBuilder().newDHPublicKey(
                    pub.getY().toOctetString(), (PQGParams) params);
            if (sysParams != null
                    && !ParamEquality.equalPQG(sysParams, pubParams)) {
                peerPublicKey = module.getKeyBuilder().newDHPublicKey(
                        pub.getY().toOctetString(), (PQGParams) params);
            } else {
                peerPublicKey = key.toPublicKey(module);
            }
        }
    }
}
