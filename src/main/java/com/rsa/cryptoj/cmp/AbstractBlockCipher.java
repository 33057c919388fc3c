/*
 * Adapts block ciphers (AES, DES, DESede, DESX) to the JCE cipher SPI by turning the requested
 * mode and padding into a transformation string such as "AES/CBC/PKCS5Pad". The cipher object is
 * built from that string. engineSetMode checks and normalises the mode. engineSetPadding then
 * rebuilds the underlying cipher from the current mode and padding, so the mode must be set before
 * the padding for it to take effect. At init, createInputParams turns the supported parameter
 * specs, or a freshly made IV, into the AlgInputParams handed to the cipher.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.provider.BPSParameterSpec;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;
import com.rsa.jsafe.provider.ProviderFactory;
import com.rsa.jsafe.provider.XTSParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This is an Abstract Block Cipher class which serves as the super class for
 * all the block cipher classes that are supported.
 *
 */
public abstract class AbstractBlockCipher extends SymmetricCipherEngine {

    static final int AES_BLOCK_SIZE = 16;
    static final int DES_BLOCK_SIZE = 8;

    private static final String DEFAULT_PADDING = "PKCS5Pad";

    private static final String INVALID_MODE_MSG = "Invalid mode.";
    private static final String ILLEGAL_FEEDBACK_MSG = "Illegal feedback size.";
    private static final int defaultBlockSize = 16;

    /**
     * Only bare mode names are checked against this set; feedback forms such as "CFB8" or
     * "OFB-128" are checked by buildMode instead.
     */
    private static final Set<String> VALID_MODES = new HashSet<>(Arrays.asList("BPS", "CBC",
            "CBC_CS1", "CBC_CS2", "CBC_CS3", "CCM", "CFB", "CTR", "ECB", "GCM", "OFB", "XTS"));

    /**
     * Holds the mode part of getTransformation; it may be a bare name like "CBC" or a built form
     * like "CFB-8".
     */
    String mode = "ECB";
    private String padding = DEFAULT_PADDING;
    /**
     * Set once the mode "GCM" is chosen; engineSetPadding reads it to wrap the rebuilt cipher in
     * AuthenticatedSymmCipher.
     */
    private boolean useGcm;

    public AbstractBlockCipher(String algorithmName, FipsContext variantConfig, List<DeviceType> d, CryptoModule module) {
        super(algorithmName, variantConfig, d, module);
    }

    /**
     * Wraps the current IV in an "IV" AlgorithmParameters from the configured provider. It returns
     * null when there is no IV or when the lookup, init or IV read throws one of the caught
     * exceptions.
     */
    @Override
    public AlgorithmParameters engineGetParameters() {
        try {
            byte[] ivBytes = engineGetIV();
            if (ivBytes == null) {
                return null;
            }
            AlgorithmParameters ap = AlgorithmParameters.getInstance("IV",
                    ProviderFactory.getProvider(config, variant));
            ap.init(new IvParameterSpec(ivBytes));
            return ap;
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException e) { /* ignore */
        } catch (IllegalStateException e) { /* ignore */
        }
        return null;
    }

    @Override
    public void engineSetPadding(String p) throws NoSuchPaddingException {
        // Matches any name starting with "nopad" in any case, so "NoPadding" and "NOPAD" both
        // become "NoPad".
        if (p.toLowerCase().startsWith("nopad")) {
            padding = "NoPad";
        } else if (p.equalsIgnoreCase("PKCS5Padding")) {
            padding = DEFAULT_PADDING;
        } else if (p.equalsIgnoreCase("ISO10126Padding")) {
            padding = "ISO10126Pad";
        } else {
            throw new NoSuchPaddingException("Invalid padding.");
        }
        /* reset the base class cipher with the appropriate padding */
        try {
            // The cipher is rebuilt here, so the mode from an earlier engineSetMode call takes
            // effect only now. With no module yet, CipherFactory fills the one-slot array, and the
            // module it used is kept for later calls.
            if (module != null) {
                cipher = module.newSymmetricCipher(getTransformation());
            } else {
                CryptoModule[] cm = new CryptoModule[1];
                cipher = CipherFactory.newSymmetricCipher(getTransformation(), config, variant, cm);
                module = cm[0];
            }
            // For GCM the plain cipher is wrapped. This is needed because engineUpdateAAD calls
            // updateAAD on whatever object cipher holds.
            if (useGcm) {
                cipher = new AuthenticatedSymmCipher((SymmCipher) cipher);
            }
        } catch (com.rsa.crypto.NoSuchAlgorithmException e) {
            throw new NoSuchPaddingException(e.getMessage());
        }
    }

    @Override
    public void engineSetMode(String modeString)
            throws NoSuchAlgorithmException {

        mode = modeString;
        // Names longer than three characters without "_CS" carry feedback bits. For example "CFB8"
        // splits into "CFB" and "8", and "OFB-64" splits on the dash. "CBC_CS3" and three-letter
        // names go to validateMode.
        if (modeString.length() > 3 && modeString.indexOf("_CS") < 0) {
            // First three characters are the feedback mode,
            // the rest is the number of feedback bits
            // or the mode and number of feedback bits are separated by '-'
            String fMode;
            String fBits;
            String[] tmp = modeString.split("-");
            if (tmp.length > 1) {
                fMode = tmp[0];
                fBits = tmp[1];
            } else {
                fMode = modeString.substring(0, 3);
                fBits = modeString.substring(3);
            }

            mode = buildMode(fBits, fMode);
        } else {
            // may be a 3 character mode
            validateMode();
        }

        // Compares the raw argument, so only exactly "GCM" turns on the authenticated wrapper.
        if ("GCM".equals(modeString)) {
            useGcm = true;
        }

    }

    /**
     * Checks the bit count against the block size in bits. For AES that is 16*8=128, so "CFB" with
     * "8" gives "CFB-8", while "OFB" accepts only "128" and returns plain "OFB". A bit count that
     * is not an integer, or any feedback mode other than CFB or OFB, throws
     * NoSuchAlgorithmException.
     */
    private String buildMode(String fBits, String fMode)
            throws NoSuchAlgorithmException {
        int feedbackBits = 0;
        String mbits = null;
        try {
            feedbackBits = Integer.parseInt(fBits);
        } catch (NumberFormatException nfe) {
            throw new NoSuchAlgorithmException(ILLEGAL_FEEDBACK_MSG);
        }
        int blockSize = this.engineGetBlockSize() * 8;
        // CFB can have different sizes of feedback
        if (fMode.equals("CFB")) {
            // verify feedback size... blocksize >= feedback && feedback % 8
            // == 0
            if (blockSize >= feedbackBits && feedbackBits % 8 == 0) {
                mbits = fMode + "-" + fBits;
            } else {
                throw new NoSuchAlgorithmException(ILLEGAL_FEEDBACK_MSG
                        + ": CFB bits must be <= cipher block size and a "
                        + "multiple of 8.");
            }
        } else if (fMode.equals("OFB")) {
            if (blockSize == feedbackBits) {
                mbits = fMode;
            } else {
                throw new NoSuchAlgorithmException(ILLEGAL_FEEDBACK_MSG
                        + ": OFB bits must be equal to cipher "
                        + "block size.");
            }
        } else {
            throw new NoSuchAlgorithmException(INVALID_MODE_MSG);
        }
        return mbits;
    }

    private void validateMode() throws NoSuchAlgorithmException {

        if (!VALID_MODES.contains(mode)) {
            throw new NoSuchAlgorithmException(INVALID_MODE_MSG);
        }
    }

    /**
     * Initialize this cipher engine with the IV taken from the algorithm
     * parameters.
     */

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params,
                           SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        try {
            if (params == null) {
                // The null case is passed on as a null spec, so createInputParams decides whether
                // to generate an IV.
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } else {
                // The parameters are always read as an IvParameterSpec. Any that cannot be
                // converted are reported as InvalidAlgorithmParameterException.
                engineInit(opmode, key,
                        params.getParameterSpec(IvParameterSpec.class), random);
            }
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(
                    "Invalid Algorithm Parameters.");
        }
    }

    @Override
    protected void engineUpdateAAD(byte[] aad, int offset, int len) {
        cipher.updateAAD(aad, offset, len);
    }

    @Override
    protected String getTransformation() {
        // For example "DESede/CBC/NoPad", or "AES/CFB-8/PKCS5Pad" after a feedback mode.
        return algorithmName + "/" + mode + "/" + padding;
    }

    @Override
    protected AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
                                     com.rsa.crypto.SecureRandom random) throws InvalidAlgorithmParameterException,
            InvalidKeyException {
        // don't make an AlgInputParams for ECB
        if (mode.equals("ECB")) {
            return null;
        }

        AlgInputParams algInParams;
        if (module != null) {
            algInParams = module.newAlgInputParams();
        } else {
            algInParams = CipherFactory.newAlgInputParams(this.config, this.variant);
        }

        // Without parameters CCM and XTS fail; other modes generate
        // an iv, but only in cipher mode 1
        if (params == null) {
            if (mode.equals("CCM") || mode.equals("XTS")) {
                throw new InvalidAlgorithmParameterException(
                        "Algorithm parameters required.");
            } else {
                // Without a spec, an IV is generated only when cipherMode equals 1; every other
                // mode value is rejected.
                if (cipherMode != 1) {
                    throw new InvalidAlgorithmParameterException(
                            "Invalid Algorithm Parameters.");
                }
                byte[] iv = this.generateIv(random);
                algInParams.set("iv", iv);
            }
        } else {
            if (params instanceof IvParameterSpec) {
                // In GCM mode a plain IV spec is handled by AlgParamsHelper rather than stored
                // directly under "iv".
                if ("GCM".equals(mode)) { // found IvParameterSpec, but GCM
                    // mode...
                    AlgParamsHelper.setParamsFromIv(algInParams,
                            ((IvParameterSpec) params).getIV());
                } else {
                    algInParams.set("iv", ((IvParameterSpec) params).getIV());
                }
            } else if (params instanceof CCMParameterSpec) {
                algInParams.set("iv", ((CCMParameterSpec) params).convertToIV());
            } else if (params instanceof GCMParameterSpec) {
                GCMParameterSpec gcmparams = (GCMParameterSpec) params;
                AlgParamsHelper.setCipherParams(algInParams,
                        gcmparams.getTagLength(),
                        gcmparams.getAuthenticatedDataLength(),
                        gcmparams.getInitializationVector(),
                        gcmparams.isPartialIv());
            } else if (params instanceof XTSParameterSpec) {
                algInParams.set("iv", ((XTSParameterSpec) params).convertToIV());
            } else if (GcmSpecAccess.isGcmSpecClass(params.getClass())) {
                AlgParamsHelper.setCipherParams(
                        algInParams,
                        GcmSpecAccess.getTagLength(params),
                        -1L,
                        GcmSpecAccess.getIv(params),
                        false);
            } else if (params instanceof BPSParameterSpec) {
                algInParams.set("iv", ((BPSParameterSpec) params).convertToIV());
            } else {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported parameter spec: "
                                + params.getClass().getName());
            }
        }
        return algInParams;
    }

    /**
     * For GCM this returns a fixed single-byte array and does not draw from random. Other modes
     * get a random IV one block long, e.g. 16 bytes for AES.
     */
    byte[] generateIv(com.rsa.crypto.SecureRandom random) {
        byte[] iv;
        if (mode.equals("GCM")) {
            iv = new byte[]{(byte) 0x10};
        } else {
            iv = new byte[engineGetBlockSize()];
            random.nextBytes(iv);
        }

        return iv;
    }

    @Override
    protected final int engineGetBlockSize() {
        // Before any cipher exists, this falls back to the subclass constant. buildMode can
        // therefore work out feedback sizes even when the cipher has not been built yet.
        return this.cipher != null ? cipher.getBlockSize() : getBlockSize();
    }

    protected abstract int getBlockSize();

    /**
     * Like the DES and DESede classes, this passes a null module, so CipherFactory supplies one
     * when engineSetPadding first builds the cipher.
     */
    public static final class DesxCipher extends AbstractBlockCipher {

        public DesxCipher(FipsContext config, List<DeviceType> d) {
            super("DESX", config, d, null);
        }

        @Override
        public int getBlockSize() {
            return 8;
        }
    }

    public static final class DesedeCipher extends AbstractBlockCipher {

        public DesedeCipher(FipsContext config, List<DeviceType> d) {
            super("DESede", config, d, null);
        }

        @Override
        public int getBlockSize() {
            return 8;
        }
    }

    public static final class DesCipher extends AbstractBlockCipher {

        public DesCipher(FipsContext config, List<DeviceType> d) {
            super("DES", config, d, null);
        }

        @Override
        public int getBlockSize() {
            return 8;
        }
    }

    /**
     * The only subclass here that can take a caller-supplied CryptoModule, which engineSetPadding
     * then uses directly.
     */
    public static final class AesCipher extends AbstractBlockCipher {

        public AesCipher(FipsContext config, List<DeviceType> d, CryptoModule module) {
            super("AES", config, d, module);
        }

        @Override
        public int getBlockSize() {
            return AES_BLOCK_SIZE;
        }
    }
}
