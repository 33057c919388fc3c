/*
 * Adapts stream ciphers (RC4, ChaCha20, ChaCha20-Poly1305) to the JCE cipher SPI. These have no
 * mode, padding or block size, and the transformation is just the algorithm name. Each constructor
 * builds the underlying cipher and records its module at once, unlike the block cipher classes.
 * The ChaCha20 variants override createInputParams to turn a ChaCha20ParameterSpec into nonce and
 * counter entries. Their engineGetParameters reads those entries back from the cipher.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.ChaCha20ParameterSpec;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * This is an abstract stream cipher class which serves as the base class to
 * all the Stream Cipher algorithms.
 *
 */
public abstract class AbstractStreamCipher extends SymmetricCipherEngine {

    public AbstractStreamCipher(String algorithmName, FipsContext variantConfig, List<DeviceType> d) {
        super(algorithmName, variantConfig, d, null);
        // CipherFactory fills this one-slot array with the module it used; later createInputParams
        // calls in subclasses use that module.
        CryptoModule[] cm = new CryptoModule[1];
        cipher = CipherFactory.newSymmetricCipher(getTransformation(), config, variant, cm);
        module = cm[0];
    }

    @Override
    public int engineGetBlockSize() {
        // Zero marks a stream cipher, which has no block size.
        return 0;
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params,
                           SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                // Every subclass, RC4 included, reads the parameters as a ChaCha20ParameterSpec; a
                // failed conversion is rethrown with the cause kept.
                spec = params.getParameterSpec(ChaCha20ParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    public void engineSetPadding(String p) throws NoSuchPaddingException {
        // Only an empty name or one starting with "nopad" in any case is accepted; nothing is
        // stored either way.
        if (p.length() != 0 && !p.toLowerCase().startsWith("nopad")) {
            throw new NoSuchPaddingException(
                    "Stream ciphers do not support any padding.");
        }
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Only the empty mode is accepted, so a transformation that names any mode is refused.
        if (mode.length() == 0) {
            return;
        }
        throw new NoSuchAlgorithmException(
                "Stream ciphers do not support any feedback modes.");
    }

    @Override
    protected String getTransformation() {
        return algorithmName;
    }

    @Override
    protected AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
                                     com.rsa.crypto.SecureRandom random) throws InvalidAlgorithmParameterException {
        // RC4 uses this default, so its cipher is initialised without input parameters.
        return null;
    }

    public static class Rc4Cipher extends AbstractStreamCipher {
        public Rc4Cipher(FipsContext config, List<DeviceType> d) {
            super("RC4", config, d);
        }
    }

    public static class ChaCha20Poly1305Cipher extends AbstractStreamCipher {
        public ChaCha20Poly1305Cipher(FipsContext config, List<DeviceType> d) {
            super("ChaCha20-Poly1305", config, d);
        }

        @Override
        protected AlgInputParams createInputParams(Key key,
                                         AlgorithmParameterSpec params, com.rsa.crypto.SecureRandom random)
                throws InvalidAlgorithmParameterException {

            AlgInputParams algInParams;
            if (module != null) {
                algInParams = module.newAlgInputParams();
            } else {
                algInParams = CipherFactory.newAlgInputParams(this.config, this.variant);
            }

            /* Must have parameters. */
            if (params == null) {
                throw new InvalidAlgorithmParameterException(
                        "Algorithm parameters required.");
            }

            if (params instanceof ChaCha20ParameterSpec) {
                final ChaCha20ParameterSpec spec = (ChaCha20ParameterSpec) params;

                // Only the nonce is passed on; any counter in the spec is not used by this cipher.
                algInParams.set("nonce", spec.getNonce());

                return algInParams;
            }

            throw new InvalidAlgorithmParameterException(
                    "Unsupported parameter spec: " + params.getClass().getName());
        }

        @Override
        public AlgorithmParameters engineGetParameters() {
            try {

                final Provider provider = ProviderFactory.getProvider(config, variant);

                final AlgorithmParameters ap
                        = AlgorithmParameters.getInstance(algorithmName, provider);

                // Reads back the nonce the cipher holds, which the nonce from createInputParams
                // set at init.
                final AlgInputParams algInputParams
                        = (AlgInputParams) cipher.getAlgorithmParams();

                final byte[] nonce = (byte[]) algInputParams.get("nonce");

                ap.init(new ChaCha20ParameterSpec(nonce));

                return ap;
            } catch (NoSuchAlgorithmException
                    | InvalidParameterSpecException e) { /* ignore */
            }

            return null;
        }

        @Override
        protected void engineUpdateAAD(byte[] aad, int offset, int len) {
            cipher.updateAAD(aad, offset, len);
        }

        @Override
        protected void checkKey(Key key) throws InvalidKeyException {
            // Accepts any key whose algorithm name is a prefix of "ChaCha20-Poly1305", e.g. a key
            // reporting "ChaCha20".
            if (key != null && algorithmName.startsWith(key.getAlgorithm())) {
                return;
            }
            throw new InvalidKeyException("Invalid key.");
        }
    }

    public static class ChaCha20Cipher extends AbstractStreamCipher {
        public ChaCha20Cipher(FipsContext config, List<DeviceType> d) {
            super("ChaCha20", config, d);
        }

        @Override
        protected AlgInputParams createInputParams(Key key,
                                         AlgorithmParameterSpec params, com.rsa.crypto.SecureRandom random)
                throws InvalidAlgorithmParameterException {

            AlgInputParams algInParams;
            if (module != null) {
                algInParams = module.newAlgInputParams();
            } else {
                algInParams = CipherFactory.newAlgInputParams(this.config, this.variant);
            }

            /* Must have parameters. */
            if (params == null) {
                throw new InvalidAlgorithmParameterException(
                        "Algorithm parameters required.");
            }

            if (params instanceof ChaCha20ParameterSpec) {
                final ChaCha20ParameterSpec spec = (ChaCha20ParameterSpec) params;

                final int counterValue = spec.getCounterValue();
                final byte[] nonce = spec.getNonce();

                // A counter of -1 or below is left unset, so the cipher's own starting counter
                // applies.
                if (counterValue > -1) {
                    algInParams.set("counter", counterValue);
                }

                algInParams.set("nonce", nonce);

                return algInParams;
            }

            throw new InvalidAlgorithmParameterException(
                    "Unsupported parameter spec: " + params.getClass().getName());
        }

        @Override
        public AlgorithmParameters engineGetParameters() {
            try {

                final Provider provider = ProviderFactory.getProvider(config, this.variant);

                final AlgorithmParameters ap
                        = AlgorithmParameters.getInstance(algorithmName, provider);

                final AlgInputParams algInputParams
                        = (AlgInputParams) cipher.getAlgorithmParams();

                int counterValue = -1;
                // When the counter lookup returns null, unboxing throws NullPointerException. That
                // exception is caught here, so counterValue stays -1 and the spec is built from
                // the nonce alone.
                try {
                    counterValue = (Integer) algInputParams.get("counter");
                } catch (NullPointerException npe) {/* ignore */}

                final byte[] nonce = (byte[]) algInputParams.get("nonce");
                ChaCha20ParameterSpec spec
                        = counterValue > -1
                        ? new ChaCha20ParameterSpec(counterValue, nonce)
                        : new ChaCha20ParameterSpec(nonce);

                ap.init(spec);

                return ap;
            } catch (NoSuchAlgorithmException
                    | InvalidParameterSpecException e) { /* ignore */ }

            return null;
        }
    }
}
