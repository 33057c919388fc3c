/*
 * Implements a JCE cipher for ECIES by handing all the work to a module asymmetric cipher named
 * "ECIES/<sym>/<digest>", where each nested class fixes sym. Each engineInit variant settles the
 * digest (only the AlgorithmParameters form can change it) and then calls init, which builds a
 * fresh module cipher and initializes it with the key converted for the module that made it.
 * Update and doFinal need a prior init, because they use the cipher that init builds. They
 * translate module exceptions into the JCE ones. A digest taken from parameters stays in the
 * field, so a later init without parameters reuses it.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.CipherFactory;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.JavaSecureRandomAdapter;
import com.rsa.cryptoj.cmp.ResetParameterSpec;
import com.rsa.cryptoj.cmp.SecureWipe;
import com.rsa.cryptoj.cmp.SignatureEngine;
import com.rsa.jsafe.provider.ProviderFactory;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher "ECIESwith...": SEC 1 ECIES on the module's "ECIES/<cipher>/<digest>" (digest SHA1 unless the
 * ECIES AlgorithmParameters name another); the nested classes fix the symmetric scheme.
 */
public abstract class EciesCipher extends CipherSpi {
    /**
     * Module name of the symmetric scheme, such as "AES128". It is used both in the module
     * transformation and in the parameter encoding and check.
     */
    private final String sym;
    private final FipsContext config;
    private final List<DeviceType> deviceTypes;
    /**
     * Starts as SHA1 and is replaced only by decoded AlgorithmParameters. It is read at each init
     * and by engineGetParameters.
     */
    private String digest = "SHA1";
    /**
     * Null until the first init; each init replaces it with a newly built cipher.
     */
    private com.rsa.crypto.Cipher cipher;

    EciesCipher(String sym, FipsContext config, List<DeviceType> deviceTypes) {
        this.sym = sym;
        this.config = config;
        this.deviceTypes = deviceTypes;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // The case of the name is ignored, so "none" passes; any other mode is rejected.
        if (!mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("Invalid mode.");
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // As with the mode, only "NoPadding" in any letter case is accepted.
        if (!padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("Invalid padding.");
        }
    }

    @Override
    protected int engineGetBlockSize() {
        // A block size of 0 reports that this is not a block cipher.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Before any init there is no module cipher, so the input length is returned unchanged;
        // afterwards the module gives the size.
        return cipher == null ? inputLen : cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("ECIES",
                    ProviderFactory.getProvider(config, deviceTypes));
            // The encoding reflects the current state: after an init with parameters naming
            // SHA256, the returned parameters name SHA256.
            ap.init(EciesParameters.encode(sym, digest));
            return ap;
        } catch (GeneralSecurityException | IOException e) {
            // Any failure to find or initialize the parameters yields null instead of an
            // exception.
            return null;
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // No parameters are given, so init uses whatever digest the field holds now.
        init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A ResetParameterSpec wipes the current module cipher and returns without initializing,
        // so the key and opmode are not used.
        if (params instanceof ResetParameterSpec) {
            SecureWipe.INSTANCE.wipe(cipher);
            return;
        }
        // Every other non-null spec is rejected, because ECIES settings travel only as
        // AlgorithmParameters.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("ECIES takes no parameter spec.");
        }
        init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            try {
                // Decoding returns {cipher, digest}. The cipher entry is null when the encoding
                // names no scheme, and that case is accepted.
                String[] names = EciesParameters.decode(params.getEncoded());
                // For example, parameters naming AES256 passed to ECIESwithAES128 are rejected
                // here, before any state changes.
                if (names[0] != null && !names[0].equals(sym)) {
                    throw new InvalidAlgorithmParameterException("Parameters are for ECIES with " + names[0]);
                }
                // The digest is stored before init runs, so the new transformation uses it; the
                // field keeps it even if init then fails.
                digest = names[1];
            } catch (IOException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        init(opmode, key, random);
    }

    private void init(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // This one-element array is an out-parameter that the factory fills with the module owning
        // the new cipher, so the key is converted for that same module.
        CryptoModule[] cm = new CryptoModule[1];
        // With the defaults of ECIESwithAES128 this requests "ECIES/AES128/SHA1".
        cipher = CipherFactory.newAsymmetricCipher("ECIES/" + sym + "/" + digest, config, deviceTypes, cm);
        try {
            // Encrypt and wrap map to module mode 1, and every other opmode maps to 2. No
            // algorithm parameters are passed to the module.
            cipher.init(opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE ? 1 : 2,
                    SignatureEngine.toModuleKey(key, cm[0]), null, JavaSecureRandomAdapter.wrap(random, config));
        } catch (com.rsa.crypto.InvalidKeyException | com.rsa.crypto.InvalidAlgorithmParameterException e) {
            // Module key and parameter errors both surface as InvalidKeyException and keep their
            // message.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected byte[] engineUpdate(byte[] in, int offset, int length) {
        // The buffer is sized by the module's estimate, raised to 0 if that is negative, then cut
        // to the count actually written. If the estimate is 40 and update writes 0 bytes, an empty
        // array is returned.
        byte[] out = new byte[Math.max(cipher.getOutputSize(length), 0)];
        return Arrays.copyOf(out, cipher.update(in, offset, length, out, 0));
    }

    @Override
    protected int engineUpdate(byte[] in, int offset, int length, byte[] out, int outOffset) {
        // The module call receives the caller's buffer directly; unlike doFinal, no size check is
        // done first.
        return cipher.update(in, offset, length, out, outOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] in, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        // This uses the same sizing and trimming as engineUpdate, applied to the final output.
        byte[] out = new byte[Math.max(cipher.getOutputSize(length), 0)];
        return Arrays.copyOf(out, doFinal(in, offset, length, out, 0));
    }

    @Override
    protected int engineDoFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // The free space is checked before the module call. With out.length 100, outOffset 80 and
        // a needed size of 30, only 20 bytes are free, so ShortBufferException is thrown.
        if (out.length - outOffset < cipher.getOutputSize(length)) {
            throw new ShortBufferException("Output buffer too short.");
        }
        return doFinal(in, offset, length, out, outOffset);
    }

    private int doFinal(byte[] in, int offset, int length, byte[] out, int outOffset)
            throws IllegalBlockSizeException, BadPaddingException {
        try {
            // A null input finishes using only the data the module already holds.
            return in == null ? cipher.doFinal(out, outOffset) : cipher.doFinal(in, offset, length, out, outOffset);
        } catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    /**
     * Each nested class only fixes sym. All five names appear in the CIPHERS table of
     * EciesParameters, so engineGetParameters can encode any of them.
     */
    public static final class ECIESwithAES128 extends EciesCipher {
        public ECIESwithAES128(FipsContext config, List<DeviceType> deviceTypes) {
            super("AES128", config, deviceTypes);
        }
    }

    public static final class ECIESwithAES192 extends EciesCipher {
        public ECIESwithAES192(FipsContext config, List<DeviceType> deviceTypes) {
            super("AES192", config, deviceTypes);
        }
    }

    public static final class ECIESwithAES256 extends EciesCipher {
        public ECIESwithAES256(FipsContext config, List<DeviceType> deviceTypes) {
            super("AES256", config, deviceTypes);
        }
    }

    public static final class ECIESwithDESede extends EciesCipher {
        public ECIESwithDESede(FipsContext config, List<DeviceType> deviceTypes) {
            super("DESede", config, deviceTypes);
        }
    }

    public static final class ECIESwithXOR extends EciesCipher {
        public ECIESwithXOR(FipsContext config, List<DeviceType> deviceTypes) {
            super("XOR", config, deviceTypes);
        }
    }
}
