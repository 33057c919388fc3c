/*
 * Converts DSA key material between spec objects and provider key objects. generatePublic and
 * generatePrivate build the native key either from a JCE spec, through PQG parameters and the
 * inherited keyBuilder, or from a PKCS#11 spec through Pkcs11KeyUtil. Both routes end in
 * KeyObjectFactory with this factory's algorithm and module. getKeySpec reverses the conversion
 * for JCE DSA keys and for PKCS11Key instances.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

/**
 * Converts between DSA key specifications and key objects.
 */
public class DsaKeyFactory extends AbstractKeyFactory {

    /**
     * The module given here is passed to the superclass and is later handed to Pkcs11KeyUtil and
     * KeyObjectFactory by the generate methods.
     */
    public DsaKeyFactory(FipsContext cryptoConfig, List<DeviceType> deviceTypes, CryptoModule module) {
        super("DSA", cryptoConfig, deviceTypes,module);
    }

    @Override
    protected boolean isKeyCompatible(Key key) {
        if (key == null) {
            return false;
        } else {
            // Only the exact, case-sensitive name "DSA" is accepted.
            return key.getAlgorithm().equals("DSA");
        }
    }

    @Override
    PublicKey generatePublic( KeySpec keySpec ) throws InvalidKeySpecException {
        com.rsa.crypto.PublicKey dsaPublicKey;

        // For JCE specs, the values are fed to newPQGParams in p, q, g order, and the public value
        // y is then bound to those parameters.
        if (keySpec instanceof DSAPublicKeySpec) {
            try {
                DSAPublicKeySpec dsaSpec = (DSAPublicKeySpec) keySpec;
                PQGParams params = keyBuilder.newPQGParams(ByteUtils.toByteArray(dsaSpec.getP()), ByteUtils.toByteArray(dsaSpec.getQ()), ByteUtils.toByteArray(dsaSpec.getG()));
                dsaPublicKey = keyBuilder.newDSAPublicKey(ByteUtils.toByteArray(dsaSpec.getY()), params);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            dsaPublicKey = (com.rsa.crypto.PublicKey) Pkcs11KeyUtil.createKey(module, keySpec,
                    KeyAttributes.publicKeyClass(),
                    KeyAttributes.dsaKeyType());
        } else {
            throw new InvalidKeySpecException("Invalid key spec.");
        }
        // Both branches converge here, so software and PKCS#11 keys are wrapped with the same
        // algorithm name and module.
        return (PublicKey) KeyObjectFactory.createKeyObject(algorithm, dsaPublicKey ,module);
    }

    @Override
    PrivateKey generatePrivate( KeySpec keySpec ) throws InvalidKeySpecException {
        com.rsa.crypto.PrivateKey dsaPrivateKey;

        // This mirrors generatePublic, with x in place of y and the private key class attribute in
        // the PKCS#11 branch.
        if (keySpec instanceof DSAPrivateKeySpec) {
            try {
                DSAPrivateKeySpec dsaSpec = (DSAPrivateKeySpec) keySpec;
                PQGParams params = keyBuilder.newPQGParams(ByteUtils.toByteArray(dsaSpec.getP()), ByteUtils.toByteArray(dsaSpec.getQ()), ByteUtils.toByteArray(dsaSpec.getG()));
                dsaPrivateKey = keyBuilder.newDSAPrivateKey(ByteUtils.toByteArray(dsaSpec.getX()), params);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            dsaPrivateKey = (com.rsa.crypto.PrivateKey) Pkcs11KeyUtil.createKey(module, keySpec,
                    KeyAttributes.privateKeyClass(),
                    KeyAttributes.dsaKeyType());
        } else {
            throw new InvalidKeySpecException("Invalid key spec.");
        }
        return (PrivateKey) KeyObjectFactory.createKeyObject(algorithm, dsaPrivateKey, module);
    }

    @Override
    KeySpec getKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        // JCE DSA keys convert to the matching standard spec by copying the key value and the p, q
        // and g values of its parameters.
        if (key instanceof DSAPrivateKey && keySpecClass == DSAPrivateKeySpec.class) {
            DSAPrivateKey dsaKey = (DSAPrivateKey) key;
            return new DSAPrivateKeySpec(dsaKey.getX(), dsaKey.getParams().getP(), dsaKey.getParams().getQ(), dsaKey.getParams().getG());
        } else if (key instanceof DSAPublicKey && keySpecClass == DSAPublicKeySpec.class) {
            DSAPublicKey dsaKey = (DSAPublicKey) key;
            return new DSAPublicKeySpec(dsaKey.getY(), dsaKey.getParams().getP(), dsaKey.getParams().getQ(), dsaKey.getParams().getG());
        } else if (key instanceof PKCS11Key) {
            PKCS11Key pkcs11Key = (PKCS11Key) key;
            if (keySpecClass == PKCS11KeySpec.class) {
                return new PKCS11KeySpec(pkcs11Key.getManufacturerId(), pkcs11Key.getKeyId());
            } else if (keySpecClass == PKCS11EncodedKeySpec.class) {
                return new PKCS11EncodedKeySpec(pkcs11Key.getEncoded());
            }
        }
        throw new InvalidKeySpecException("Invalid key spec.");
    }

}
