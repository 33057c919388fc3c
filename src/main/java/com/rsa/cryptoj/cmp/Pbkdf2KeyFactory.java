/*
 * Backs a PBKDF2 secret-key factory that either imports a raw key or derives one from a password,
 * and converts keys back into key specs. engineGenerateSecret validates the spec and hands off to
 * deriveKey. deriveKey tries each configured device type in turn, fetching its CryptoModule from
 * ModuleRegistry and using that module's key builder and KDF. Derived keys come back as
 * PbeSecretKey, carrying the password key and derivation parameters; imported keys come back as
 * BaseSecretKey. engineGetKeySpec maps those two kinds to PBEKeySpec and SecretKeySpec
 * respectively. The digest name chosen by each nested subclass selects the PBKDF2 variant.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.jsafe.provider.PBEKeySpecWithEncoding;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2KeyFactory extends KeySpiBase {

    /**
     * Appended to the algorithm name to form the KDF name, so Pbkdf2Sha256 asks the module for
     * PBKDF2/SHA256.
     */
    private final String digestName;
    private static final String UNSUPPORTED_KEY_MESSAGE = "Only JsafeJCE KDF keys supported.";

    public Pbkdf2KeyFactory(String digestName, FipsContext context, List<DeviceType> deviceTypes) {
        super("PBKDF2", context, deviceTypes, null);
        this.digestName = digestName;
    }

    /**
     * Generates a SecretKey object from the provided key specification (key material).
     **/
    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        // Passwords are encoded with US-ASCII unless the spec is a PBEKeySpecWithEncoding that
        // names another charset.
        String charset = "US-ASCII";

        // A SecretKeySpec is imported as raw key bytes, skipping every password and length check
        // below.
        if (keySpec instanceof SecretKeySpec) {
            final SecretKeySpec spec = (SecretKeySpec) keySpec;
            return deriveKey(spec, null, null, 0, 0, charset);
        }

        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }

        if (keySpec instanceof PBEKeySpecWithEncoding) {
            charset = ((PBEKeySpecWithEncoding) keySpec).getPasswordCharsetName();
        }

        PBEKeySpec pbeKeySpec = (PBEKeySpec) keySpec;
        char[] password = pbeKeySpec.getPassword();
        byte[] salt = pbeKeySpec.getSalt();
        int iterationCount = pbeKeySpec.getIterationCount();
        int keyLength = pbeKeySpec.getKeyLength();

        // PBEKeySpec's single-argument constructor leaves the key length at 0, so such a spec
        // fails the length check below even when a password is present.
        if (password == null || password.length == 0) {
            throw new InvalidKeySpecException("Password not specified.");
        }
        // Key length is in bits and is passed on as keyBits; for example 256 passes, while 0 or 4
        // fail.
        if (keyLength < 8 || keyLength > 2147483640) {
            throw new InvalidKeySpecException("Illegal key length.");
        }

        return deriveKey(null, password, salt, iterationCount, keyLength, charset);
    }


    private SecretKey deriveKey(
        SecretKeySpec keySpec, char[] password, byte[] salt, int iterationCount, int keyLength, String charset)
        throws InvalidKeySpecException {
        // Device types are tried in list order. A missing module or algorithm moves on to the next
        // type, but a parameter or key error stops the search at once. An empty list, or one where
        // every type is skipped, ends in the final exception.
        for (DeviceType dt : deviceTypes) {
            try {
                CryptoModule module = ModuleRegistry.getModuleFor(context, dt);
                if (keySpec != null) {
                    // plain key passed directly in spec
                    byte[] encoded = keySpec.getEncoded();
                    com.rsa.crypto.SecretKey content =
                        module.getKeyBuilder().newSecretKey(
                            encoded, 0, encoded.length, algorithmName);
                    return new BaseSecretKey(content);
                } else { // derive the key from the password
                    PasswordKey pwKey = module.getKeyBuilder()
                        .newPasswordKey(password, 0, password.length);

                    // Salt, iteration count, key bits and charset go to the module by name. The
                    // same values are also stored on the PbeSecretKey, so engineGetKeySpec can
                    // rebuild the spec later.
                    AlgInputParams params = module.newAlgInputParams();
                    params.set("salt", salt);
                    params.set("iterCount", iterationCount);
                    params.set("keyBits", keyLength);
                    params.set("passwordCharset", charset);

                    KDF kdf = module.newKDF(algorithmName + "/" + digestName);

                    com.rsa.crypto.SecretKey key = kdf.generate(pwKey, params);
                    return new PbeSecretKey(key, pwKey, salt, iterationCount,
                        keyLength, algorithmName);
                }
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

    @Override
    /**
     * Returns a KeySpec object wrapping the key argument passed in.
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException {
        // SecretKeySpec output is limited to BaseSecretKey instances whose algorithm string equals
        // this factory's name, PBKDF2.
        if (keySpecClass == SecretKeySpec.class) {

            if ((key instanceof BaseSecretKey) && key.getAlgorithm().equals(algorithmName)) {
                BaseSecretKey baseKey = (BaseSecretKey) key;
                return new SecretKeySpec(baseKey.getEncoded(), algorithmName);
            } else {
                throw new InvalidKeySpecException(UNSUPPORTED_KEY_MESSAGE);
            }

        } else if (keySpecClass != PBEKeySpec.class) {
            throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported.");
        }
        // Only a PbeSecretKey carries the password, salt and counts needed for a PBEKeySpec.
        if (!(key instanceof PbeSecretKey)) {
            throw new InvalidKeySpecException(UNSUPPORTED_KEY_MESSAGE);
        }

        PbeSecretKey jsafeKey = (PbeSecretKey) key;

        char[] password = jsafeKey.getPassword();
        byte[] salt = jsafeKey.getSalt();
        int iterationCount = jsafeKey.getIterationCount();
        int keyLength = jsafeKey.getKeyLength();

        return new PBEKeySpec(password, salt, iterationCount, keyLength);
    }

    @Override
    public SecretKey engineTranslateKey(SecretKey key) throws java.security.InvalidKeyException {
        // Null keys and keys of any other algorithm fail here; matching keys go to the base-class
        // translation.
        if (key != null && key.getAlgorithm().equals("PBKDF2")) {
            return super.engineTranslateKey(key);
        }
        throw new java.security.InvalidKeyException("Expected a PBKDF2 key.");
    }

    /**
     * Nested classes only fix the digest name; for example SHA512-256 makes the KDF name
     * PBKDF2/SHA512-256.
     */
    public static class Pbkdf2Sha512_256 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha512_256(FipsContext fc, List<DeviceType> types) {
            super("SHA512-256", fc, types);
        }
    }

    public static class Pbkdf2Sha512_224 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha512_224(FipsContext fc, List<DeviceType> types) {
            super("SHA512-224", fc, types);
        }
    }

    public static class Pbkdf2Sha512 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha512(FipsContext fc, List<DeviceType> types) {
            super("SHA512", fc, types);
        }
    }

    public static class Pbkdf2Sha384 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha384(FipsContext fc, List<DeviceType> types) {
            super("SHA384", fc, types);
        }
    }

    public static class Pbkdf2Sha256 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha256(FipsContext fc, List<DeviceType> types) {
            super("SHA256", fc, types);
        }
    }

    public static class Pbkdf2Sha224 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha224(FipsContext fc, List<DeviceType> types) {
            super("SHA224", fc, types);
        }
    }

    public static class Pbkdf2Sha1 extends Pbkdf2KeyFactory {
        public Pbkdf2Sha1(FipsContext fc, List<DeviceType> types) {
            super("SHA1", fc, types);
        }
    }
}
