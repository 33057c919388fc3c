/*
 * Converts Diffie-Hellman key material between spec objects and provider key objects, in both
 * directions. generatePublic and generatePrivate turn an X9.42 or plain JCE spec into a DHParams
 * object and a native key through the inherited keyBuilder, then wrap the result through
 * KeyObjectFactory with this factory's algorithm and module. getKeySpec goes the other way,
 * reading JCE DH keys back into plain specs and native key holders back into X9.42 specs.
 * Malformed input is reported as InvalidKeySpecException rather than as a runtime failure.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.jsafe.provider.X942DHPrivateKeySpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Converts between Diffie-Hellman key specifications and key objects.
 */
public class DhKeyFactory extends AbstractKeyFactory {

    /**
     * These are the alternate algorithm names that isKeyCompatible accepts besides "DH". Matching
     * is exact and case-sensitive, so a key named "diffiehellman" is refused.
     */
    private static final String ALGORITHM_DIFFIE_HELLMAN = "DiffieHellman";
    private static final String ALGORITHM_DIFFIE_HELLMAN_HYPHEN = "Diffie-Hellman";

    /**
     * Unlike the three-argument DSA and EC constructors, this one passes null as the crypto module
     * to the superclass.
     */
    public DhKeyFactory(FipsContext cryptoConfig, List<DeviceType> deviceTypes) {
        super("DH", cryptoConfig, deviceTypes,null);
    }

    @Override
    protected boolean isKeyCompatible(Key key) {
        if(key == null) {
            return false;
        } else {
            return key.getAlgorithm().equals("DH") ||
                    key.getAlgorithm().equals(ALGORITHM_DIFFIE_HELLMAN) ||
                    key.getAlgorithm().equals(ALGORITHM_DIFFIE_HELLMAN_HYPHEN);
        }
    }

    @Override
    boolean supportsAlgorithm(String algorithm) {
        // Only the exact strings "X942DH" and "DH" count as supported here, whereas
        // isKeyCompatible also accepts keys named with either Diffie-Hellman spelling.
        return "X942DH".equals(algorithm) || "DH".equals(algorithm);
    }

    @Override
    PublicKey generatePublic( KeySpec keySpec ) throws InvalidKeySpecException {
        // The X9.42 spec is tested before the plain JCE spec so that its q, j, seed and counter
        // reach the parameter object. The plain branch can only supply p and g.
        if (keySpec instanceof X942DHPublicKeySpec) {
            DHPublicKey dhPublicKey;
            try {
                X942DHPublicKeySpec x942Spec = (X942DHPublicKeySpec) keySpec;
                byte[] seed = x942Spec.getSeed();
                BigInteger subgroupJ = x942Spec.getJ();
                BigInteger pGenCounter = x942Spec.getPGenCounter();
                // A missing j is passed as null and a missing counter as 0. A counter larger than
                // Integer.MAX_VALUE keeps only its low 32 bits through intValue.
                DHParams params = keyBuilder.newDHParams(ByteUtils.toByteArray(x942Spec.getP()), ByteUtils.toByteArray(x942Spec.getG()), ByteUtils.toByteArray(x942Spec.getQ()),
                        subgroupJ == null ? null : ByteUtils.toByteArray(subgroupJ), seed,
                        pGenCounter == null ? 0 : pGenCounter.intValue());
                dhPublicKey = keyBuilder.newDHPublicKey(ByteUtils.toByteArray(x942Spec.getY()), params);
                return (PublicKey) KeyObjectFactory.createKeyObject(algorithm, dhPublicKey, module);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (keySpec instanceof DHPublicKeySpec) {
            DHPublicKey dhPublicKey;
            try {
                DHPublicKeySpec dhSpec = (DHPublicKeySpec) keySpec;
                // Parameters come from p and g alone, with null and 0 for the remaining arguments,
                // so the resulting key carries no q.
                DHParams params = keyBuilder.newDHParams(ByteUtils.toByteArray(dhSpec.getP()), ByteUtils.toByteArray(dhSpec.getG()), null, 0);
                dhPublicKey = keyBuilder.newDHPublicKey(ByteUtils.toByteArray(dhSpec.getY()), params);
                return (PublicKey) KeyObjectFactory.createKeyObject(algorithm, dhPublicKey, module);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else {
            // Any other spec type, including encoded specs, is refused.
            throw new InvalidKeySpecException("Invalid key spec.");
        }
    }

    @Override
    PrivateKey generatePrivate( KeySpec keySpec ) throws InvalidKeySpecException {
        // This mirrors generatePublic, using the private value x instead of y with the same
        // parameter handling in each branch.
        if (keySpec instanceof X942DHPrivateKeySpec) {
            DHPrivateKey dhPrivateKey;
            try {
                X942DHPrivateKeySpec x942Spec = (X942DHPrivateKeySpec) keySpec;
                byte[] seed = x942Spec.getSeed();
                BigInteger subgroupJ = x942Spec.getJ();
                BigInteger pGenCounter = x942Spec.getPGenCounter();
                DHParams params = keyBuilder.newDHParams(ByteUtils.toByteArray(x942Spec.getP()), ByteUtils.toByteArray(x942Spec.getG()), ByteUtils.toByteArray(x942Spec.getQ()),
                        subgroupJ == null ? null : ByteUtils.toByteArray(subgroupJ), seed,
                        pGenCounter == null ? 0 : pGenCounter.intValue());
                dhPrivateKey = keyBuilder.newDHPrivateKey(ByteUtils.toByteArray(x942Spec.getX()), params);
                return (PrivateKey) KeyObjectFactory.createKeyObject(algorithm, dhPrivateKey, module);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (keySpec instanceof DHPrivateKeySpec) {
            DHPrivateKey dhPrivateKey;
            try {
                DHPrivateKeySpec dhSpec = (DHPrivateKeySpec) keySpec;
                DHParams params = keyBuilder.newDHParams(ByteUtils.toByteArray(dhSpec.getP()), ByteUtils.toByteArray(dhSpec.getG()), null, 0);
                dhPrivateKey = keyBuilder.newDHPrivateKey(ByteUtils.toByteArray(dhSpec.getX()), params);
                return (PrivateKey)KeyObjectFactory.createKeyObject(algorithm, dhPrivateKey, module);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else {
            throw new InvalidKeySpecException("Invalid key spec.");
        }
    }

    @Override
    KeySpec getKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        // Keys exposing the JCE DH interfaces convert only to the standard specs, carrying x or y
        // plus p and g. Any q or other X9.42 data the key holds is dropped.
        if (key instanceof javax.crypto.interfaces.DHPrivateKey && keySpecClass == DHPrivateKeySpec.class) {
            return new DHPrivateKeySpec(((javax.crypto.interfaces.DHPrivateKey) key).getX(),
                                        ((javax.crypto.interfaces.DHPrivateKey) key).getParams().getP(),
                                        ((javax.crypto.interfaces.DHPrivateKey) key).getParams().getG());
        } else if (key instanceof javax.crypto.interfaces.DHPublicKey && keySpecClass == DHPublicKeySpec.class) {
            return new DHPublicKeySpec(((javax.crypto.interfaces.DHPublicKey) key).getY(),
                                       ((javax.crypto.interfaces.DHPublicKey) key).getParams().getP(),
                                       ((javax.crypto.interfaces.DHPublicKey) key).getParams().getG());
        } else if (key instanceof NativePublicKeyHolder && keySpecClass == X942DHPublicKeySpec.class) {
            DHPublicKey jsObject = (DHPublicKey) ((NativePublicKeyHolder) key).getNativeKey();
            // An X9.42 spec needs q, so parameters that are not DHParams, or that have no q, are
            // refused rather than producing an incomplete spec.
            if(!(jsObject.getParams() instanceof DHParams) || ((DHParams)jsObject.getParams()).getQ() == null){
                throw new InvalidKeySpecException("X942DHPublicKeySpec cannot be created with given key, not enough data.");
            }
            DHParams params = (DHParams)jsObject.getParams();

            // Octet strings are read with signum 1, so a leading byte of 0x80 or more still gives
            // a positive value. A null j stays null, and the int counter is widened to a
            // BigInteger.
            return new X942DHPublicKeySpec(new BigInteger(1, jsObject.getY().toOctetString()),
                    new BigInteger(1, params.getP().toOctetString()),
                    new BigInteger(1, params.getG().toOctetString()),
                    new BigInteger(1, params.getQ().toOctetString()),
                    params.getJ() == null ? null : new BigInteger(1, params.getJ().toOctetString()),
                    params.getSeed(),
                    BigInteger.valueOf(params.getCounter())
            );
        } else if (key instanceof NativePrivateKeyHolder && keySpecClass == X942DHPrivateKeySpec.class) {
            // This is the same conversion as the public branch, reading x from the native private
            // key instead of y.
            DHPrivateKey jsObject = (DHPrivateKey) ((NativePrivateKeyHolder) key).getNativeKey();
            if(!(jsObject.getParams() instanceof DHParams) || ((DHParams)jsObject.getParams()).getQ() == null){
                throw new InvalidKeySpecException("X942DHPublicKeySpec cannot be created with given key, not enough data.");
            }
            DHParams params = (DHParams)jsObject.getParams();

            return new X942DHPrivateKeySpec(new BigInteger(1, jsObject.getX().toOctetString()),
                    new BigInteger(1, params.getP().toOctetString()),
                    new BigInteger(1, params.getG().toOctetString()),
                    new BigInteger(1, params.getQ().toOctetString()),
                    params.getJ() == null ? null : new BigInteger(1, params.getJ().toOctetString()),
                    params.getSeed(),
                    BigInteger.valueOf(params.getCounter())
            );
        } else {
            // Any other pairing is refused, for example a non-holder key asked for an X9.42 spec,
            // or a public key asked for a private spec class.
            throw new InvalidKeySpecException("Invalid key spec.");
        }
    }

}
