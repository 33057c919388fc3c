/*
 * Serves as a secret-key factory backend for password-based encryption algorithms, where the key
 * is the password plus its salt, iteration count and key length. engineGenerateSecret takes a
 * PBEKeySpec and wraps the password in a PasswordKey built by CipherFactory with the factory's
 * context and device types. It then returns a PbeSecretKey that carries the spec's parameters
 * under the factory's algorithm name. engineGetKeySpec reads those fields back out of a
 * PbeSecretKey, while toKeySpec rebuilds a password-only spec from a key's encoded bytes. Each
 * nested subclass only fixes the algorithm name passed to the constructor.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

public class PbeKeyFactory extends KeySpiBase {
    public PbeKeyFactory(String algo, FipsContext ctx, List<DeviceType> types) {
        // No crypto module is supplied here; the null fourth argument goes unchanged to
        // KeySpiBase.
        super(algo, ctx, types, null);
    }

    @Override
    protected KeySpec toKeySpec(SecretKey encodedKey, Class keySpecClass)
            throws InvalidKeySpecException {
        // The comparison is by class identity, so a subclass of PBEKeySpec is rejected as well.
        if (keySpecClass != PBEKeySpec.class) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }

        // The encoded bytes are turned back into password characters. The returned spec carries no
        // salt, iteration count or key length, so those read back as the PBEKeySpec defaults.
        char[] password = ByteUtils.bytesToChars(encodedKey.getEncoded());
        return new PBEKeySpec(password);
    }

    
    /**
     * Creates a PBE secret key holding the password and the parameters of the given
     * <code>PBEKeySpec</code>.
     * @exception InvalidKeySpecException if the given key specification is not a PBEKeySpec
     */
    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        char[] password;
        byte[] salt;
        int iterationCount;
        int keyLength;

        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException("The specified key is invalid.");
        }
        PBEKeySpec pbeKeySpec = (PBEKeySpec) keySpec;
        password = pbeKeySpec.getPassword();
        salt = pbeKeySpec.getSalt();
        iterationCount = pbeKeySpec.getIterationCount();
        keyLength = pbeKeySpec.getKeyLength();

        // No key derivation happens here. The same PasswordKey fills both the key slot and the
        // password slot of the PbeSecretKey, and salt, iteration count and key length are stored
        // as given, without range checks.
        PasswordKey pwKey =
            CipherFactory.createPasswordKey(
                password, 0, password.length, context, deviceTypes);
        
        return
                new PbeSecretKey(pwKey, pwKey, salt, iterationCount,
                    keyLength, algorithmName);
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpecClass)
            throws InvalidKeySpecException {
        if (secretKey == null || keySpecClass == null) {
            throw new InvalidKeySpecException("key or keySpec class is null");
        }
        if (keySpecClass != PBEKeySpec.class) {
            throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported");
        }
        // A PbeSecretKey is required because it is the type that holds the salt and counts read
        // below.
        if (!(secretKey instanceof PbeSecretKey)) {
            throw new InvalidKeySpecException("Only JsafeJCE KDF keys supported.");
        }

        PbeSecretKey key = (PbeSecretKey) secretKey;
        char[] password = key.getPasswordKey().getPassword();
        byte[] salt = key.getSalt();
        int iterationCount = key.getIterationCount();
        int keyLength = key.getKeyLength();

        return new PBEKeySpec(password, salt, iterationCount, keyLength);
    }

    /**
     * Each nested class binds one algorithm name, for example PBEWithHmacSHA256AndAES_128 for
     * PbeHmacSha256Aes128. That name becomes algorithmName on every PbeSecretKey the factory
     * returns.
     */
    public static class PbeHmacSha512Aes256 extends PbeKeyFactory {
        public PbeHmacSha512Aes256(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA512AndAES_256", ctx, types);
        }
    }

    public static class PbeHmacSha512Aes128 extends PbeKeyFactory {
        public PbeHmacSha512Aes128(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA512AndAES_128", ctx, types);
        }
    }

    public static class PbeHmacSha384Aes256 extends PbeKeyFactory {
        public PbeHmacSha384Aes256(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA384AndAES_256", ctx, types);
        }
    }

    public static class PbeHmacSha384Aes128 extends PbeKeyFactory {
        public PbeHmacSha384Aes128(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA384AndAES_128", ctx, types);
        }
    }

    public static class PbeHmacSha256Aes256 extends PbeKeyFactory {
        public PbeHmacSha256Aes256(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA256AndAES_256", ctx, types);
        }
    }

    public static class PbeHmacSha256Aes128 extends PbeKeyFactory {
        public PbeHmacSha256Aes128(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA256AndAES_128", ctx, types);
        }
    }

    public static class PbeHmacSha224Aes256 extends PbeKeyFactory {
        public PbeHmacSha224Aes256(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA224AndAES_256", ctx, types);
        }
    }

    public static class PbeHmacSha224Aes128 extends PbeKeyFactory {
        public PbeHmacSha224Aes128(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA224AndAES_128", ctx, types);
        }
    }

    public static class PbeHmacSha1Aes256 extends PbeKeyFactory {
        public PbeHmacSha1Aes256(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA1AndAES_256", ctx, types);
        }
    }

    public static class PbeHmacSha1Aes128 extends PbeKeyFactory {
        public PbeHmacSha1Aes128(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA1AndAES_128", ctx, types);
        }
    }

    public static class PbeHmacSha1DesEde extends PbeKeyFactory {
        public PbeHmacSha1DesEde(FipsContext ctx, List<DeviceType> types) {
            super("PBEWithHmacSHA1AndDESede", ctx, types);
        }
    }
}
