/*
 * Turns JCA key specs into keys through subclass hooks, and decodes X.509 and PKCS#8 encodings
 * first. Non-encoded specs go straight to generatePublic or generatePrivate. An encoded spec is
 * parsed by Bouncy Castle into a key-parameter object. toSpec then turns that object into a JCA
 * spec and rejects it unless supportsAlgorithm accepts the derived name. engineGetKeySpec answers
 * requests for encoded specs from the key's own encoding and passes other requests to getKeySpec.
 * engineTranslateKey returns this provider's key holders unchanged and rebuilds other keys from
 * their encodings, while the static toCryptoKey turns foreign RSA keys into module keys.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.X942DHPrivateKeySpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.DomainParameters;
import org.bouncycastle.asn1.x9.ValidationParams;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.DHValidationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Base of the asymmetric key factories: decodes X.509 and PKCS#8 encodings into the key specs
 * the subclasses build module keys from.
 */
public abstract class AbstractKeyFactory extends KeyFactorySpi {

    /**
     * Compared exactly, case included, with the name toSpec derives ("RSA", "EC", "DSA", "DH" or
     * "X942DH"); it is also used in the "Not a ... key." message.
     */
    protected final String algorithm;
    /**
     * Either the module passed in or, when that is null, the first one the registry finds for the
     * context and device types.
     */
    protected final CryptoModule module;
    /**
     * Fetched once at construction from the resolved module and kept for the subclasses.
     */
    protected final KeyBuilder keyBuilder;

    protected AbstractKeyFactory(String algorithm, FipsContext context, List<DeviceType> deviceTypes,
            CryptoModule module) {
        this.algorithm = algorithm;
        // The fallback must be resolved before the next statement, which reads this.module to get
        // the key builder.
        this.module = module != null ? module : ModuleRegistry.getFirstAvailable(context, deviceTypes);
        this.keyBuilder = this.module.getKeyBuilder();
    }

    /** Tells whether this factory takes keys of the given key's algorithm. */
    protected abstract boolean isKeyCompatible(Key key);

    /** Tells whether an encoded key of the named algorithm is for this factory. */
    boolean supportsAlgorithm(String name) {
        // The method is package-private and not final, so a subclass that takes more than one
        // derived name can override it.
        return algorithm.equals(name);
    }

    /**
     * Receives either a caller's own spec or the RSA, EC, DSA, DH or X9.42 DH spec made by toSpec,
     * so it has to handle both kinds.
     */
    abstract PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException;

    abstract PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException;

    /**
     * Called only when the request is not a matching encoded spec; its result is cast to the
     * requested class, so returning another type throws ClassCastException.
     */
    abstract KeySpec getKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;

    /** Checks a public key built from a spec; accepts any by default. */
    void validatePublicKey(com.rsa.crypto.PublicKey publicKey) throws InvalidKeySpecException {
    }

    @Override
    public PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // Any spec other than X509EncodedKeySpec, including a PKCS8EncodedKeySpec passed here,
        // goes to the subclass without decoding.
        if (!(keySpec instanceof X509EncodedKeySpec)) {
            return generatePublic(keySpec);
        }
        try {
            // PublicKeyFactory parses the SubjectPublicKeyInfo, toSpec converts and checks the
            // algorithm, and the subclass builds the key.
            return generatePublic(toSpec(PublicKeyFactory.createKey(((X509EncodedKeySpec) keySpec).getEncoded())));
        } catch (Exception e) {
            // An InvalidKeySpecException from toSpec or a subclass is rethrown as it is, so its
            // message is kept; parse errors and runtime exceptions are wrapped with the cause.
            throw e instanceof InvalidKeySpecException ? (InvalidKeySpecException) e
                    : new InvalidKeySpecException("Invalid X.509 key encoding.", e);
        }
    }

    @Override
    public PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
            return generatePrivate(keySpec);
        }
        try {
            // Uses decodePrivate rather than PrivateKeyFactory, so that X9.42 DH private keys can
            // be read too.
            return generatePrivate(toSpec(decodePrivate(((PKCS8EncodedKeySpec) keySpec).getEncoded())));
        } catch (Exception e) {
            throw e instanceof InvalidKeySpecException ? (InvalidKeySpecException) e
                    : new InvalidKeySpecException("Invalid PKCS#8 key encoding.", e);
        }
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass)
            throws InvalidKeySpecException {
        // Checked before anything is dereferenced, so a null gives InvalidKeySpecException rather
        // than NullPointerException.
        if (key == null || keySpecClass == null) {
            throw new InvalidKeySpecException("key or keySpec class is null");
        }
        // && binds tighter than ||, so an encoded spec is served only when its kind matches the
        // key; asking for X509EncodedKeySpec for a private key goes to getKeySpec.
        if (keySpecClass == X509EncodedKeySpec.class && key instanceof PublicKey
                || keySpecClass == PKCS8EncodedKeySpec.class && key instanceof PrivateKey) {
            byte[] encoded = key.getEncoded();
            // Key.getEncoded returns null for a key that has no encoding.
            if (encoded == null) {
                throw new InvalidKeySpecException("Key has no encoding.");
            }
            return keySpecClass.cast(key instanceof PublicKey ? new X509EncodedKeySpec(encoded)
                    : new PKCS8EncodedKeySpec(encoded));
        }
        return keySpecClass.cast(getKeySpec(key, keySpecClass));
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Runs first, so a key of the wrong algorithm is refused even when it is one of this
        // provider's holders.
        if (!isKeyCompatible(key)) {
            throw new InvalidKeyException("Invalid key.");
        }
        // This provider's keys already hold a module key and need no round trip.
        if (key instanceof NativePublicKeyHolder || key instanceof NativePrivateKeyHolder) {
            return key;
        }
        try {
            if (key instanceof PublicKey) {
                // A foreign key is rebuilt from its encoding; if getEncoded returns null, the
                // EncodedKeySpec constructor throws NullPointerException, which the catch turns
                // into InvalidKeyException.
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            }
            return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (InvalidKeySpecException | RuntimeException e) {
            // JCA declares only InvalidKeyException here, so spec and runtime failures are both
            // converted.
            throw new InvalidKeyException("Cannot translate key: " + e.getMessage(), e);
        }
    }

    /** Decodes a PrivateKeyInfo; bcprov reads X9.42 DH keys only on the public side. */
    private static AsymmetricKeyParameter decodePrivate(byte[] encoded) throws IOException {
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
        // Keys other than dhpublicnumber use bcprov's decoder.
        if (!X9ObjectIdentifiers.dhpublicnumber.equals(info.getPrivateKeyAlgorithm().getAlgorithm())) {
            return PrivateKeyFactory.createKey(info);
        }
        // X9.42 DomainParameters hold p, g and q, with j and the validation parameters optional.
        DomainParameters p = DomainParameters.getInstance(info.getPrivateKeyAlgorithm().getParameters());
        ValidationParams v = p.getValidationParams();
        // The private value x is the INTEGER inside the privateKey OCTET STRING; when there are no
        // validation parameters, the DHParameters get none.
        return new DHPrivateKeyParameters(ASN1Integer.getInstance(info.parsePrivateKey()).getValue(),
                new DHParameters(p.getP(), p.getG(), p.getQ(), p.getJ(),
                        v == null ? null : new DHValidationParameters(v.getSeed(), v.getPgenCounter().intValue())));
    }

    /** The JCA spec of a decoded key; the algorithm it names must be this factory's. */
    private KeySpec toSpec(AsymmetricKeyParameter key) throws InvalidKeySpecException {
        KeySpec spec;
        String name;
        // Must come before the RSAKeyParameters branch, which it extends; a non-CRT private RSA
        // parameter object matches neither branch and ends as "Unsupported key type."
        if (key instanceof RSAPrivateCrtKeyParameters) {
            RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) key;
            spec = new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getExponent(),
                    k.getP(), k.getQ(), k.getDP(), k.getDQ(), k.getQInv());
            name = "RSA";
        } else if (key instanceof RSAKeyParameters && !key.isPrivate()) {
            spec = new RSAPublicKeySpec(((RSAKeyParameters) key).getModulus(), ((RSAKeyParameters) key).getExponent());
            name = "RSA";
        } else if (key instanceof ECPublicKeyParameters) {
            ECPublicKeyParameters k = (ECPublicKeyParameters) key;
            // EC5Util converts the Bouncy Castle point and domain parameters to their
            // java.security.spec equivalents.
            spec = new ECPublicKeySpec(EC5Util.convertPoint(k.getQ()), EC5Util.convertToSpec(k.getParameters()));
            name = "EC";
        } else if (key instanceof ECPrivateKeyParameters) {
            ECPrivateKeyParameters k = (ECPrivateKeyParameters) key;
            spec = new ECPrivateKeySpec(k.getD(), EC5Util.convertToSpec(k.getParameters()));
            name = "EC";
        } else if (key instanceof DSAPublicKeyParameters) {
            DSAParameters p = ((DSAPublicKeyParameters) key).getParameters();
            spec = new DSAPublicKeySpec(((DSAPublicKeyParameters) key).getY(), p.getP(), p.getQ(), p.getG());
            name = "DSA";
        } else if (key instanceof DSAPrivateKeyParameters) {
            DSAParameters p = ((DSAPrivateKeyParameters) key).getParameters();
            spec = new DSAPrivateKeySpec(((DSAPrivateKeyParameters) key).getX(), p.getP(), p.getQ(), p.getG());
            name = "DSA";
        } else if (key instanceof DHPublicKeyParameters || key instanceof DHPrivateKeyParameters) {
            boolean pub = key instanceof DHPublicKeyParameters;
            BigInteger value = pub ? ((DHPublicKeyParameters) key).getY() : ((DHPrivateKeyParameters) key).getX();
            DHParameters p = pub ? ((DHPublicKeyParameters) key).getParameters()
                    : ((DHPrivateKeyParameters) key).getParameters();
            // Without q the key is plain PKCS#3 DH and is named "DH"; with q it becomes an X9.42
            // spec named "X942DH", which is the case for keys decoded by decodePrivate.
            if (p.getQ() == null) {
                spec = pub ? new DHPublicKeySpec(value, p.getP(), p.getG()) : new DHPrivateKeySpec(value, p.getP(), p.getG());
                name = "DH";
            } else {
                // Seed and counter are both null when the parameters carry no validation data; the
                // int counter is widened to BigInteger for the spec.
                byte[] seed = p.getValidationParameters() == null ? null : p.getValidationParameters().getSeed();
                BigInteger counter = p.getValidationParameters() == null ? null
                        : BigInteger.valueOf(p.getValidationParameters().getCounter());
                spec = pub ? new X942DHPublicKeySpec(value, p.getP(), p.getG(), p.getQ(), p.getJ(), seed, counter)
                        : new X942DHPrivateKeySpec(value, p.getP(), p.getG(), p.getQ(), p.getJ(), seed, counter);
                name = "X942DH";
            }
        } else {
            // Any other parameter type is refused here, before the algorithm check.
            throw new InvalidKeySpecException("Unsupported key type.");
        }
        // For example, an EC encoding given to a factory whose algorithm is "RSA" derives the name
        // "EC" and fails with "Not a RSA key."
        if (!supportsAlgorithm(name)) {
            throw new InvalidKeySpecException("Not a " + algorithm + " key.");
        }
        return spec;
    }

    /**
     * Converts a key of another provider into a module key of the given module; returns null for
     * a key of this provider, whose module key is used as it is.
     */
    static com.rsa.crypto.Key toCryptoKey(Key key, String algorithmName, CryptoModule module)
            throws InvalidKeyException {
        // Null tells the caller to use the module key the holder already has.
        if (key instanceof NativePublicKeyHolder || key instanceof NativePrivateKeyHolder) {
            return null;
        }
        // Uses the module passed in, not a factory's own, because the method is static.
        KeyBuilder builder = module.getKeyBuilder();
        if (key instanceof RSAPublicKey) {
            RSAPublicKey k = (RSAPublicKey) key;
            return builder.newRSAPublicKey(ByteUtils.toBytes(k.getModulus()), ByteUtils.toBytes(k.getPublicExponent()));
        } else if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            return builder.newRSAPrivateKey(ByteUtils.toBytes(k.getModulus()),
                    ByteUtils.toBytes(k.getPublicExponent()), ByteUtils.toBytes(k.getPrivateExponent()),
                    ByteUtils.toBytes(k.getPrimeP()), ByteUtils.toBytes(k.getPrimeQ()),
                    ByteUtils.toBytes(k.getPrimeExponentP()), ByteUtils.toBytes(k.getPrimeExponentQ()),
                    ByteUtils.toBytes(k.getCrtCoefficient()), null);
        } else if (key instanceof RSAPrivateKey) {
            RSAPrivateKey k = (RSAPrivateKey) key;
            return builder.newRSAPrivateKey(ByteUtils.toBytes(k.getModulus()), ByteUtils.toBytes(k.getPrivateExponent()));
        }
        // Every key that is not RSA, EC keys for example, ends here.
        throw new InvalidKeyException("Not an " + algorithmName + " key.");
    }
}
