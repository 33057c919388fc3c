/*
 * Converts between JCA key specifications and the module's RSA key objects, and wraps the results
 * through KeyObjectFactory. generatePrivate accepts four kinds of input: CRT specs, multi-prime
 * specs with at most three primes, modulus-plus-exponent specs, and PKCS#11 handle or encoded
 * specs. It also accepts PEM specs, which may be encrypted with a password and may wrap an inner
 * structure. generatePublic accepts modulus-plus-exponent specs and PKCS#11 specs. getKeySpec runs
 * the other way, matching the key's type against the requested spec class.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsafe.provider.RSAPrivateKeyPEMSpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;

public class RSAKeyFactory extends AbstractKeyFactory
{
    /**
     * The format label passed to PemUtil.encodePem when getKeySpec produces an unencrypted PEM
     * spec.
     */
    static private final String CLEAR_PKCS8_FORMAT = "CLEAR_PKCS8"; //$NON-NLS-1$

    public RSAKeyFactory(FipsContext context, List<DeviceType> deviceTypes, CryptoModule token)
    {
        super("RSA", context, deviceTypes, token);
    }

    @Override
    protected boolean isKeyCompatible(Key key)
    {
        // A null key is incompatible. Otherwise the algorithm string must equal "RSA" exactly,
        // case included.
        if (key == null) {
            return false;
        }
        return key.getAlgorithm().equals("RSA");
    }

    @Override
    PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
        com.rsa.crypto.PrivateKey rsaKey;
        // RSAPrivateCrtKeySpec and RSAMultiPrimePrivateCrtKeySpec both extend RSAPrivateKeySpec,
        // so they must be tested first. Otherwise their CRT fields would be dropped by the plain
        // branch.
        if (keySpec instanceof RSAPrivateCrtKeySpec) {
            try {
                RSAPrivateCrtKeySpec rsaPrivSpec = (RSAPrivateCrtKeySpec) keySpec;
                // The final null argument means there are no primes beyond P and Q.
                rsaKey = keyBuilder.newRSAPrivateKey(
                        ByteUtils.toBytes(rsaPrivSpec.getModulus()),
                        ByteUtils.toBytes(rsaPrivSpec.getPublicExponent()),
                        ByteUtils.toBytes(rsaPrivSpec.getPrivateExponent()),
                        ByteUtils.toBytes(rsaPrivSpec.getPrimeP()),
                        ByteUtils.toBytes(rsaPrivSpec.getPrimeQ()),
                        ByteUtils.toBytes(rsaPrivSpec.getPrimeExponentP()),
                        ByteUtils.toBytes(rsaPrivSpec.getPrimeExponentQ()),
                        ByteUtils.toBytes(rsaPrivSpec.getCrtCoefficient()), null);
            } catch (NullPointerException ex) {
                // A NullPointerException raised while a component is read or converted is reported
                // as an invalid spec.
                throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$
            }
        } else if (keySpec instanceof RSAMultiPrimePrivateCrtKeySpec) {
            try {
                RSAMultiPrimePrivateCrtKeySpec rsaMpSpec = (RSAMultiPrimePrivateCrtKeySpec) keySpec;
                byte[][] rsaKeyArray = null;
                RSAOtherPrimeInfo[] otherPrimes = rsaMpSpec.getOtherPrimeInfo();
                if (otherPrimes != null) {
                    // More than one extra prime means four or more primes in total. Exactly one
                    // extra prime gives a three-element array, and a null or empty array leaves
                    // rsaKeyArray null, which gives an ordinary two-prime key.
                    if (otherPrimes.length > 1) { /* more than three primes */
                        throw new InvalidKeySpecException("Multi-prime RSA keys with more than 3 primes is not supported."); //$NON-NLS-1$
                    }
                    if (otherPrimes.length == 1) {
                        rsaKeyArray = new byte[3][]; /* prime, exponent and CRT coefficient of the third prime */
                        rsaKeyArray[0] = ByteUtils.toBytes(otherPrimes[0].getPrime());
                        rsaKeyArray[1] = ByteUtils.toBytes(otherPrimes[0].getExponent());
                        rsaKeyArray[2] = ByteUtils.toBytes(otherPrimes[0].getCrtCoefficient());
                    }
                }
                rsaKey = keyBuilder.newRSAPrivateKey(
                        ByteUtils.toBytes(rsaMpSpec.getModulus()),
                        ByteUtils.toBytes(rsaMpSpec.getPublicExponent()),
                        ByteUtils.toBytes(rsaMpSpec.getPrivateExponent()),
                        ByteUtils.toBytes(rsaMpSpec.getPrimeP()),
                        ByteUtils.toBytes(rsaMpSpec.getPrimeQ()),
                        ByteUtils.toBytes(rsaMpSpec.getPrimeExponentP()),
                        ByteUtils.toBytes(rsaMpSpec.getPrimeExponentQ()),
                        ByteUtils.toBytes(rsaMpSpec.getCrtCoefficient()),
                        rsaKeyArray);
            } catch (NullPointerException ex) {
                throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$
            }
        } else if (keySpec instanceof RSAPrivateKeySpec) {
            try {
                RSAPrivateKeySpec rsaPrivSpec = (RSAPrivateKeySpec) keySpec;
                // Only the modulus and the private exponent are available here, so the key carries
                // no CRT values.
                rsaKey = keyBuilder.newRSAPrivateKey(
                        ByteUtils.toBytes(rsaPrivSpec.getModulus()),
                        ByteUtils.toBytes(rsaPrivSpec.getPrivateExponent()));
            } catch (NullPointerException ex) {
                throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$
            }

        } else if ((keySpec instanceof PKCS11KeySpec) || (keySpec instanceof PKCS11EncodedKeySpec)) {
            // PKCS#11 handle and encoded specs are resolved in the current module as a private RSA
            // key, and the result is cast to the module's private key type.
            rsaKey = (com.rsa.crypto.PrivateKey)Pkcs11KeyUtil.createKey(
                    module,
                    keySpec,
                    KeyAttributes.privateKeyClass(),
                    KeyAttributes.rsaKeyType());
        } else if (keySpec instanceof RSAPrivateKeyPEMSpec) {
            RSAPrivateKeyPEMSpec pemSpec = (RSAPrivateKeyPEMSpec) keySpec;
            boolean encrypted, wrapped;
            byte[] b, derKeyData;

            // Both flags are read from the raw encoded data, before any body is extracted.
            encrypted = PemUtil.isEncrypted( pemSpec.getEncodedData() );
            wrapped = PemUtil.isWrapped( pemSpec.getEncodedData() );

            if( encrypted ) {
                String[] cipherName = new String[1];
                byte[] salt = new byte[8];

                // An encrypted PEM takes its body from extractEncrypted and a plain PEM from
                // extractBody. Either way, decodeBody then turns the body into the bytes used
                // below.
                b = PemUtil.extractEncrypted( pemSpec.getEncodedData(), cipherName, salt );
            }
            else
                b = PemUtil.extractBody( pemSpec.getEncodedData() );

            b = PemUtil.decodeBody( b );

            if( encrypted ) {
                try {
                    AlgInputParams params = module.newAlgInputParams();
                    byte[] salt = new byte[8];
                    // The salt is read again from the PEM data and stored in params. The cipher
                    // name is split and resolved into a transformation string, which may also add
                    // entries to the same params.
                    String cipherName = PemUtil.extractCipherName( pemSpec.getEncodedData(), salt );
                    String cipherTransformation;

                    params.set( "salt", salt ); //$NON-NLS-1$
                    cipherTransformation = CipherNameResolver.resolve( TokenParser.splitPath(cipherName), params );
                    SymmCipher cipher = module.newSymmetricCipher(cipherTransformation);

                    // A missing password fails before any key or cipher state is built.
                    if( pemSpec.getPassword() == null )
                        throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$

                    // The whole password array becomes the key, from offset 0 to its full length.
                    PasswordKey passwordKey = module.getKeyBuilder().newPasswordKey(pemSpec.getPassword(), 0,
                        pemSpec.getPassword().length);

                    byte[] hBuffer = new byte[cipher.getOutputSize(b.length)];

                    /* 2 selects decryption */
                    cipher.init(2, passwordKey, params, SecureRandomHolder.getDefaultRandom());
                    // doFinal writes after the bytes from update. If update writes 32 bytes and
                    // doFinal writes 0, the plaintext is the first 32 bytes of hBuffer.
                    int n0 = cipher.update(b, 0, b.length, hBuffer, 0);
                    int n1 = cipher.doFinal(hBuffer, n0);
                    // Only the bytes written by update and doFinal are kept.
                    b = Arrays.copyOf(hBuffer, n0 + n1);
                } catch (CryptoException e) {
                    // Both failure kinds are rethrown with the original exception kept as the
                    // cause.
                    throw new InvalidKeySpecException(e);
                } catch (JSAFE_Exception e) {
                    throw new InvalidKeySpecException(e);
                }
            }

            // Wrapped data is unwrapped to its inner DER, and unwrapped data is used as is.
            if( wrapped )
                derKeyData = PemUtil.unwrapBody( b );
            else
                derKeyData = b;

            try {
                // Decoding starts at offset 0. The caught exception is the module's own
                // InvalidAlgorithmParameterException, not the java.security one.
                rsaKey = KeyDecoder.decodeKey( derKeyData, 0, module );
            }
            catch( InvalidAlgorithmParameterException ex ) {
                throw new InvalidKeySpecException("Unknown key data type." ); //$NON-NLS-1$
            }
        }
        else {
            throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$
        }
        // Every successful branch ends here, and the module key is wrapped under this factory's
        // algorithm name.
        return KeyObjectFactory.createPrivateKey(algorithm, rsaKey, module);
    }

    @Override
    PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        com.rsa.crypto.PublicKey rsaKey;
        if (keySpec instanceof RSAPublicKeySpec) {
            try {
                // The modulus and the public exponent are both required, and a null surfacing as a
                // NullPointerException becomes an invalid spec.
                rsaKey = keyBuilder.newRSAPublicKey(ByteUtils.toBytes(((RSAPublicKeySpec) keySpec).getModulus()), ByteUtils.toBytes(((RSAPublicKeySpec) keySpec).getPublicExponent()));
            } catch (NullPointerException ex) {
                throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$
            }
        } else if ((keySpec instanceof PKCS11KeySpec) || (keySpec instanceof PKCS11EncodedKeySpec)) {
            rsaKey = (com.rsa.crypto.PublicKey)Pkcs11KeyUtil.createKey(
                    module,
                    keySpec,
                    KeyAttributes.publicKeyClass(),
                    KeyAttributes.rsaKeyType());
        } else {
            throw new InvalidKeySpecException("Invalid key spec."); //$NON-NLS-1$
        }
        return KeyObjectFactory.createPublicKey(algorithm, rsaKey, module);
    }

    @Override
    KeySpec getKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException
    {
        // Spec classes are compared with == so only an exact class matches. Branch order also
        // matters: asking for RSAPrivateKeySpec.class with a CRT key returns only the modulus and
        // the private exponent, because that branch comes before the CRT branch.
        if (key instanceof RSAPublicKey && keySpecClass == RSAPublicKeySpec.class) {
            return new RSAPublicKeySpec(((RSAPublicKey) key).getModulus(), ((RSAPublicKey) key).getPublicExponent());
        }
        else if (key instanceof RSAPrivateKey && keySpecClass == RSAPrivateKeySpec.class) {
            return new RSAPrivateKeySpec(((RSAPrivateKey) key).getModulus(), ((RSAPrivateKey) key).getPrivateExponent());
        }
        else if( key instanceof RSAPrivateKey &&
                 keySpecClass == RSAPrivateKeyPEMSpec.class ) {
            // The PEM text is built from the key's own encoding, wrapped into lines, and labeled
            // CLEAR_PKCS8 with no password, so the output is not encrypted.
            PKCS8EncodedKeySpec pkcs8spec = new PKCS8EncodedKeySpec( key.getEncoded() );
            return new RSAPrivateKeyPEMSpec( PemUtil.encodePem( PemUtil.wrapLines( pkcs8spec.getEncoded(), new int[]{64} ), CLEAR_PKCS8_FORMAT, null ) );
        }
        else if (key instanceof RSAPrivateCrtKey && keySpecClass == RSAPrivateCrtKeySpec.class) {
            RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKeySpec(
                    rsaKey.getModulus(),
                    rsaKey.getPublicExponent(),
                    rsaKey.getPrivateExponent(),
                    rsaKey.getPrimeP(),
                    rsaKey.getPrimeQ(),
                    rsaKey.getPrimeExponentP(),
                    rsaKey.getPrimeExponentQ(),
                    rsaKey.getCrtCoefficient());
        }
        else if (key instanceof PKCS11Key) {
            // A PKCS#11 key can be described by its manufacturer id and key id, or by its encoded
            // form. Any other requested class falls through to the exception.
            PKCS11Key pkcs11Key = (PKCS11Key) key;

            if (keySpecClass == PKCS11KeySpec.class) {
                return new PKCS11KeySpec(pkcs11Key.getManufacturerId(), pkcs11Key.getKeyId());
            }

            if (keySpecClass == PKCS11EncodedKeySpec.class) {
                return new PKCS11EncodedKeySpec(pkcs11Key.getEncoded());
            }
        }

        // Reached by every key and spec-class pairing that no branch above returns for.
        throw new InvalidKeySpecException( "Invalid key spec." ); //$NON-NLS-1$
    }

}
