/*
 * Adapts the module's password-based ciphers to the JCE Cipher contract. The constructor fixes the
 * module algorithm, the block size and CBC mode. createInputParams turns a key and an optional
 * PBEParameterSpec into the module's salt, iteration count, key length and IV, and
 * engineGetParameters reports the values of the latest init. Salt, count and IV live in fields
 * that each init writes, so parameters read back reflect only the most recent init. Subclasses and
 * the nested classes only pick scheme, digest, cipher and key length, and PBKDF2 is the only
 * scheme that needs an IV.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.cryptoj.cmp.AbstractBlockCipher;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.KeyHandle;
import com.rsa.cryptoj.cmp.PbeParameters;
import com.rsa.cryptoj.cmp.PbeSecretKey;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based cipher on the module's "PBE/<scheme>/<digest>/<cipher>", in CBC mode with PKCS#5 padding.
 * Salt and iteration count come from a PBEParameterSpec, else from the key, else (encrypting) are made.
 * The nested classes are the PBES2 ciphers "PBEWithHmac<digest>And<cipher>" (PBKDF2; the spec carries the IV).
 */
public abstract class PbeCipher extends AbstractBlockCipher {
    /**
     * Iteration count used only when encrypting with neither a spec nor a salted PBEKey to supply
     * one.
     */
    private static final int DEFAULT_COUNT = 2048;
    private final String scheme;
    private final String digest;
    private final int keyBits;
    private final int blockSize;
    /**
     * Values of the most recent init, read back by engineGetParameters; salt is null before the
     * first init, and engineGetParameters returns null then.
     */
    private byte[] salt;
    private int count;
    private byte[] iv;

    /** keyBits 0 takes the length of a PBE key that has one, else 128. */
    PbeCipher(String scheme, String digest, String cipher, int keyBits, FipsContext config, List<DeviceType> deviceTypes) {
        super("PBE/" + scheme + "/" + digest + "/" + cipher, config, deviceTypes, null);
        this.scheme = scheme;
        this.digest = digest;
        this.keyBits = keyBits;
        // AES gives 16, and RC4 gives 0 to mark a stream cipher. Every other cipher name, such as
        // DES, DESede or RC2, gives 8. The value sizes a generated IV and chooses the PBES2 cipher
        // identifier.
        blockSize = cipher.equals("AES") ? 16 : cipher.equals("RC4") ? 0 : 8;
        // A stream cipher gets no mode, and the others get CBC here. The constructor declares no
        // checked exception, so a NoSuchAlgorithmException is rethrown unchecked.
        if (blockSize > 0) {
            try {
                engineSetMode("CBC");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Used by the nested classes, so their scheme is always PBKDF2.
     */
    PbeCipher(String digest, String cipher, int keyBits, FipsContext config, List<DeviceType> deviceTypes) {
        this("PBKDF2", digest, cipher, keyBits, config, deviceTypes);
    }

    @Override
    protected int getBlockSize() {
        return blockSize;
    }

    @Override
    protected void checkKey(Key key) throws InvalidKeyException {
        // Accepts any PBEKey, or any other key whose algorithm name contains PBE in any case.
        // Locale.ROOT keeps the upper-casing independent of the default locale, so a key named
        // pbeWithMD5AndDES passes while AES or a null key is refused.
        if (!(key instanceof PBEKey) && (key == null || key.getAlgorithm() == null
                || !key.getAlgorithm().toUpperCase(Locale.ROOT).contains("PBE"))) {
            throw new InvalidKeyException("A PBE key is required.");
        }
    }

    @Override
    protected KeyHandle toKeyHandle(Key key) {
        return KeyHandle.fromPbeKey(key, config, variant);
    }

    @Override
    protected AlgInputParams createInputParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom random) throws InvalidAlgorithmParameterException {
        // Cleared first so that an IV from a previous init is never reused when this init supplies
        // none.
        iv = null;
        // A spec's salt and count win over the key's, and its IV is taken only when the nested
        // spec is an IvParameterSpec.
        if (params instanceof PBEParameterSpec) {
            PBEParameterSpec spec = (PBEParameterSpec) params;
            salt = spec.getSalt();
            count = spec.getIterationCount();
            if (spec.getParameterSpec() instanceof IvParameterSpec) {
                iv = ((IvParameterSpec) spec.getParameterSpec()).getIV();
            }
        } else if (params != null) {
            throw new InvalidAlgorithmParameterException("A PBEParameterSpec is required.");
        } else if (key instanceof PBEKey && ((PBEKey) key).getSalt() != null) {
            salt = ((PBEKey) key).getSalt();
            count = ((PBEKey) key).getIterationCount();
        } else if (cipherMode == 1) {
            salt = new byte[scheme.equals("PBKDF2") ? 16 : 8];
            random.nextBytes(salt);
            count = DEFAULT_COUNT;
        } else {
            throw new InvalidAlgorithmParameterException("Salt and iteration count are required.");
        }
        // Only PBKDF2 needs an IV. Decrypting without one fails, and encrypting makes a random IV
        // of one block, 16 bytes for AES or 8 for DESede.
        if (iv == null && scheme.equals("PBKDF2")) {
            if (cipherMode != 1) {
                throw new InvalidAlgorithmParameterException("An IV is required.");
            }
            iv = new byte[blockSize];
            random.nextBytes(iv);
        }
        // A fixed key length wins. keyBits 0 defers to a PbeSecretKey's positive length, else 128,
        // so Pkcs12PbeRc2Cipher derives 40 bits for a 40-bit PbeSecretKey and 128 bits for a plain
        // PBEKey.
        int bits = keyBits > 0 ? keyBits : key instanceof PbeSecretKey && ((PbeSecretKey) key).getKeyLength() > 0
                ? ((PbeSecretKey) key).getKeyLength() : 128;
        AlgInputParams p = module.newAlgInputParams();
        p.set("salt", salt);
        p.set("iterCount", count);
        p.set("keyBits", bits);
        if (iv != null) {
            p.set("iv", iv);
        }
        return p;
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Converts the parameters to a PBEParameterSpec and takes the spec path. Null stays null,
        // so the key or freshly made values supply salt and count. A conversion failure is
        // reported without its original detail.
        try {
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(PBEParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
        }
    }

    /** PBE parameters of the last init: "ExtendedPBE" (PBES2) with this cipher's PRF and cipher, else "PBE". */
    @Override
    public AlgorithmParameters engineGetParameters() {
        if (salt == null) {
            return null;
        }
        // PBKDF2 reports the PRF, cipher and key length; the other schemes report only salt and
        // count.
        boolean pbes2 = scheme.equals("PBKDF2");
        // The PRF identifier's last arc is 7 plus the digest's position in the list, so SHA1 gives
        // 7 and SHA256 gives 9. An 8-byte block (DESede) takes its fixed cipher identifier, and
        // AES ends in 2 for 128 bits and 42 otherwise. The key length is given in bytes, so 256
        // bits becomes 32.
        AlgorithmParametersSpi spi = !pbes2 ? new PbeParameters()
                : new ExtendedPbeParameters("1.2.840.113549.2." + (7 + Arrays.asList("SHA1", "SHA224", "SHA256", "SHA384", "SHA512")
                        .indexOf(digest)), blockSize == 8 ? "1.2.840.113549.3.7"
                        : "2.16.840.1.101.3.4.1." + (keyBits == 128 ? 2 : 42), keyBits / 8);
        try {
            // AlgorithmParameters has only a protected constructor, so an empty anonymous subclass
            // attaches this SPI to the provider of this configuration and variant.
            AlgorithmParameters ap = new AlgorithmParameters(spi, ProviderFactory.getProvider(config, variant),
                    pbes2 ? "ExtendedPBE" : "PBE") {
            };
            // Only PBKDF2 nests the IV in the spec, matching what createInputParams reads from a
            // spec.
            ap.init(pbes2 ? new PBEParameterSpec(salt, count, new IvParameterSpec(iv))
                    : new PBEParameterSpec(salt, count));
            return ap;
        } catch (InvalidParameterSpecException e) {
            return null;
        }
    }

    /**
     * Each nested class only fixes digest, cipher and key bits, and goes through the PBKDF2
     * constructor.
     */
    public static final class PBEWithHmacSHA1AndAES_128 extends PbeCipher {
        public PBEWithHmacSHA1AndAES_128(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA1", "AES", 128, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA1AndAES_256 extends PbeCipher {
        public PBEWithHmacSHA1AndAES_256(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA1", "AES", 256, config, deviceTypes);
        }
    }

    /**
     * DESede uses 192 key bits and an 8-byte block, which gives an 8-byte IV and the fixed cipher
     * identifier in engineGetParameters.
     */
    public static final class PBEWithHmacSHA1AndDESede extends PbeCipher {
        public PBEWithHmacSHA1AndDESede(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA1", "DESede", 192, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA224AndAES_128 extends PbeCipher {
        public PBEWithHmacSHA224AndAES_128(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA224", "AES", 128, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA224AndAES_256 extends PbeCipher {
        public PBEWithHmacSHA224AndAES_256(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA224", "AES", 256, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA256AndAES_128 extends PbeCipher {
        public PBEWithHmacSHA256AndAES_128(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA256", "AES", 128, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA256AndAES_256 extends PbeCipher {
        public PBEWithHmacSHA256AndAES_256(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA256", "AES", 256, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA384AndAES_128 extends PbeCipher {
        public PBEWithHmacSHA384AndAES_128(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA384", "AES", 128, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA384AndAES_256 extends PbeCipher {
        public PBEWithHmacSHA384AndAES_256(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA384", "AES", 256, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA512AndAES_128 extends PbeCipher {
        public PBEWithHmacSHA512AndAES_128(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA512", "AES", 128, config, deviceTypes);
        }
    }

    public static final class PBEWithHmacSHA512AndAES_256 extends PbeCipher {
        public PBEWithHmacSHA512AndAES_256(FipsContext config, List<DeviceType> deviceTypes) {
            super("SHA512", "AES", 256, config, deviceTypes);
        }
    }
}
