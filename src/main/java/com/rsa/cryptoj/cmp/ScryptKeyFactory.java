/*
 * Derives scrypt keys from passwords, imports raw scrypt keys, and converts both kinds back into
 * key specs, wiping sensitive arrays along the way. engineGenerateSecret routes a SecretKeySpec to
 * importSecretKey and a PBEKeySpec to deriveScryptKey. deriveScryptKey walks the device types and
 * calls deriveScryptKeyWithModule on the first usable module. The scrypt parameters p, r and
 * log2(N) travel packed into the PBEKeySpec iteration count; they are unpacked, defaulted and
 * range-checked before the module's KDF runs. The packed value is stored unchanged on the
 * resulting PbeSecretKey, so engineGetKeySpec returns the same packed count.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is the backend for SecretKeyFactory used to create scrypt keys and convert between SecretKey and
 * KeySpec.
 */
public class ScryptKeyFactory extends KeySpiBase {

    private static final String UNSUPPORTED_KEY_MESSAGE = "Only JsafeJCE KDF keys are supported.";

    public ScryptKeyFactory(FipsContext context, List<DeviceType> deviceTypes) {
        super("scrypt", context, deviceTypes, null);
    }

    /**
     * The defaults replace a zero p, r or log2(N) field in the packed cost, so a packed cost of 0
     * means p=1, r=32, N=16384.
     */
    private static final int DEFAULT_PARALLELIZATION = 1;

    private static final int DEFAULT_BLOCK_SIZE = 32;

    private static final int DEFAULT_COST_LOG2 = 14;

    private static final int MAX_PARALLELIZATION = 255;

    private static final int MAX_BLOCK_SIZE = 255;

    private static final int MIN_COST_LOG2 = 8;

    private static final int MAX_COST_LOG2 = 16;

    /**
     * Generates a SecretKey object from the provided key specification.
     * 
     * @param keySpec the key material
     * @return The derived SecretKey.
     * @exception InvalidKeySpecException if the given key specification is inappropriate for this key factory.
     */
    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // If the keySpec is a SecretKeySpec, import it
        if (keySpec instanceof SecretKeySpec) {
            return importSecretKey((SecretKeySpec) keySpec);
        }

        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }

        PBEKeySpec pbeKeySpec = (PBEKeySpec) keySpec;
        char[] password = null;
        byte[] salt = null;
        try {
            password = pbeKeySpec.getPassword();
            salt = pbeKeySpec.getSalt();
            int packedCost = pbeKeySpec.getIterationCount(); // p, r, and log2(N) packed together
            int keyLength = pbeKeySpec.getKeyLength();

            if (password == null || password.length == 0) {
                throw new InvalidKeySpecException("Password not specified.");
            }

            // Key length is in bits and is passed on as keyBits, so 256 passes while 0, the
            // PBEKeySpec default, fails.
            if (keyLength < 8 || keyLength > 4096) {
                throw new InvalidKeySpecException("Illegal key length.");
            }

            return deriveScryptKey(password, salt, packedCost, keyLength);
        } finally {
            // The wipe runs on success and failure alike. Because salt is wiped here,
            // deriveScryptKeyWithModule hands the PbeSecretKey a clone of it.
            SecureWipe.wiper.wipe(password);
            SecureWipe.wiper.wipe(salt);
        }
    }

    private SecretKey importSecretKey(SecretKeySpec keySpec) throws InvalidKeySpecException {
        // Device types are tried in order, and only ModuleUnavailableException moves on to the
        // next. The encoded key bytes are wiped after every attempt, whether it succeeded or not.
        for (DeviceType dt : deviceTypes) {
            byte[] encoded = null;
            try {
                CryptoModule module = ModuleRegistry.getModuleFor(context, dt);
                encoded = keySpec.getEncoded();
                com.rsa.crypto.SecretKey key =
                    module.getKeyBuilder().newSecretKey(encoded, 0, encoded.length, algorithmName);
                return new BaseSecretKey(key);

            } catch (ModuleUnavailableException e) {
                // try the next device type
            } finally {
                SecureWipe.wiper.wipe(encoded);
            }
        }

        throw new InvalidKeySpecException("Key not supported by device type.");
    }

    private SecretKey deriveScryptKey(
        char[] password, byte[] salt, int packedCost, int keyLength) throws InvalidKeySpecException {
        // A missing module or scrypt algorithm skips to the next device type. Parameter and key
        // errors stop the search and surface as InvalidKeySpecException.
        for (DeviceType dt : deviceTypes) {
            try {
                CryptoModule module = ModuleRegistry.getModuleFor(context, dt);
                return deriveScryptKeyWithModule(password, salt, packedCost, keyLength, module);
            } catch (NoSuchAlgorithmException e) {
            } catch (ModuleUnavailableException e) {
            } catch (InvalidAlgorithmParameterException invParam) {
                throw new InvalidKeySpecException(invParam);
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException(e);
            }
        }

        throw new InvalidKeySpecException("Key not supported by device type.");
    }

    private SecretKey deriveScryptKeyWithModule(
        char[] password, byte[] salt, int packedCost, int keyLength, CryptoModule module)
        throws InvalidKeySpecException {

        KeyBuilder builder = module.getKeyBuilder();

        // Bits 0-7 hold p, bits 8-15 hold r and the remaining high bits hold log2(N); for example,
        // 0x000E0801 gives p=1, r=8, log2(N)=14.
        int parallelization = packedCost & 0xFF;
        int blockSize = (packedCost >>> 8) & 0xFF;
        int log2N = packedCost >>> 16;

        /* Zero cost parameters select the defaults. */
        if (parallelization < 1) {
            parallelization = DEFAULT_PARALLELIZATION;
        }

        if (blockSize < 1) {
            blockSize = DEFAULT_BLOCK_SIZE;
        }

        if (log2N < 1) {
            log2N = DEFAULT_COST_LOG2;
        }

        /* reject parameter combinations the module cannot handle */
        if (log2N < 1
            || ((blockSize == 1) && (log2N >= 16))
            || (log2N > 26)
            || (blockSize >= (1 << (26 - log2N)))) {

            // This is reached in three cases: r is 1 with log2(N) of 16 or more, log2(N) exceeds
            // 26, or r is at least 2^(26-log2(N)). For example, log2(N)=20 allows r only up to 63,
            // so r=64 is rejected, while r=8 with log2(N)=14 passes against a limit of 4096.
            throw new InvalidKeySpecException("Invalid scrypt parameters. (p=" + parallelization
                + ", r=" + blockSize + ", log2(N)=" + log2N + ")");
        }

        int costParameter = (1 << log2N);

        AlgInputParams algParams = module.newAlgInputParams();
        algParams.set("salt", salt);
        algParams.set("costParameter", costParameter);
        algParams.set("blockSize", blockSize);
        algParams.set("parallelizationParameter", parallelization);
        algParams.set("keyBits", keyLength);

        // Both start null so the handlers below can tell how far setup got; kdf is cleared only if
        // it was created.
        PasswordKey pwKey = null;
        KDF kdf = null;
        try {
            pwKey = builder.newPasswordKey(password, 0, password.length);
            kdf = module.newKDF(algorithmName);

            com.rsa.crypto.SecretKey key = kdf.generate(pwKey, algParams);
            // On success the password key is held by the returned key and is not wiped. The salt
            // is cloned because the caller wipes its array, and packedCost is stored as the
            // iteration count.
            return new PbeSecretKey(
                key, pwKey, (byte[]) salt.clone(), packedCost, keyLength, algorithmName);
        } catch (RuntimeException rex) {
            // Explicitly wipe the PasswordKey if we fail with an exception
            SecureWipe.wiper.wipe(pwKey);
            // The exception is rethrown unchanged after the wipe, so the caller sees the original
            // runtime exception.
            throw rex;
        } finally {
            if (kdf != null) {
                // Clears the KDF's sensitive state whether generation succeeded or failed.
                kdf.clearSensitiveData();
            }
        }
    }

    /**
     * Returns a KeySpec object wrapping the provided key object.
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException {

        // A SecretKeySpec is produced only for a BaseSecretKey whose algorithm string is exactly
        // scrypt.
        if (keySpecClass == SecretKeySpec.class) {
            if (!(key instanceof BaseSecretKey) || !key.getAlgorithm().equals(algorithmName)) {
                throw new InvalidKeySpecException(UNSUPPORTED_KEY_MESSAGE);
            }

            BaseSecretKey baseKey = (BaseSecretKey) key;
            return new SecretKeySpec(baseKey.getEncoded(), algorithmName);

        } else if (keySpecClass != PBEKeySpec.class) {
            throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported.");

        } else if (!(key instanceof PbeSecretKey)) {
            throw new InvalidKeySpecException(UNSUPPORTED_KEY_MESSAGE);
        }

        PbeSecretKey jsafeKey = (PbeSecretKey) key;
        char[] password = null;
        byte[] salt = null;
        try {
            // PBEKeySpec copies the password and salt it is given, so wiping these arrays
            // afterwards leaves the returned spec intact. The iteration count returned is the
            // packed p/r/log2(N) value.
            password = jsafeKey.getPassword();
            salt = jsafeKey.getSalt();
            int iterationCount = jsafeKey.getIterationCount();
            int keyLength = jsafeKey.getKeyLength();
            return new PBEKeySpec(password, salt, iterationCount, keyLength);
        } finally {
            SecureWipe.wiper.wipe(password);
            SecureWipe.wiper.wipe(salt);
        }
    }

    /**
     * Checks the given key against this factory and generates an equivalent key which can be used 
     * by this factory, or an <code>InvalidKeyException</code>.
     * 
     * @param key the key to be translated
     * @exception java.security.InvalidKeyException if the key cannot be translated by this factory
     */
    @Override
    public SecretKey engineTranslateKey(SecretKey key) throws java.security.InvalidKeyException {
        // Null keys and keys whose algorithm is not exactly scrypt are rejected; the base class
        // translates the rest.
        if ((key != null) && key.getAlgorithm().equals("scrypt")) {
            return super.engineTranslateKey(key);
        }
        throw new java.security.InvalidKeyException("Expected an scrypt key.");
    }

}
