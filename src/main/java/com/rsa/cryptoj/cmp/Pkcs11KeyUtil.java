package com.rsa.cryptoj.cmp;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyAttributes;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for PKCS#11 keys and modules.
 */
public final class Pkcs11KeyUtil {

    /* Not instantiable */
    private Pkcs11KeyUtil() {
    }

    /**
     * Open the PKCS#11 crypto module described by the session specification.
     * 
     * @param context
     *            the context to open the module in
     * @param spec
     *            the specification of the library, token and pass phrase.
     * @return the opened CryptoModule
     */
    public static CryptoModule openModule(FipsContext context,
            PKCS11SessionParameterSpec spec) {
        return ModuleRegistry.openNcmModuleForContext(context,
                spec.getLibraryName(),
                spec.getTokenLabel(), spec.getPassPhrase());
    }

    /**
     * Create a key instance for a key held on a device.
     * 
     * @param module
     *            the CryptoModule
     * @param keySpec
     *            either a {@link PKCS11EncodedKeySpec PKCS11EncodedKeySpec} or
     *            a {@link PKCS11KeySpec PKCS11KeySpec}. In the former case the
     *            encoded identifiers are used, in the latter the spec's
     *            key identifiers are used.
     * @param keyClass
     *            the key class marker from {@link KeyAttributes}
     * @param keyType
     *            the key type marker from {@link KeyAttributes}
     * @return the appropriate key instance
     * @throws InvalidKeySpecException if the key is not found on the device
     */
    public static Key createKey(CryptoModule module,
            KeySpec keySpec, byte[] keyClass, byte[] keyType)
            throws InvalidKeySpecException {
        try {
            // Only a module whose device type string equals the PKCS#11 device type is asked to
            // look up an existing key; any other module gets a key object that merely refers to
            // the device key by its ids.
            if (module.getDeviceType().equals(DeviceType.PKCS11.toString())) {
                // Find existing PKCS#11 key
                CryptoModule ncmModule = module;
                // A checked wrapper is unwrapped so that the key builder comes from the underlying
                // module; the cast below needs that builder's concrete type.
                if (ncmModule instanceof CheckedCryptoModule) {
                    ncmModule = ((CheckedCryptoModule) ncmModule).getDelegate();
                }
                com.rsa.crypto.ncm.key.e builder =
                        (com.rsa.crypto.ncm.key.e) ncmModule.getKeyBuilder();
                // Any spec that is not a PKCS11KeySpec is cast to PKCS11EncodedKeySpec, so another
                // spec type ends in a ClassCastException rather than an InvalidKeySpecException.
                if (keySpec instanceof PKCS11KeySpec) {
                    return fetchKeyById((PKCS11KeySpec) keySpec, builder,
                            keyClass, keyType);
                } else {
                    return fetchKeyByEncoding((PKCS11EncodedKeySpec) keySpec,
                            builder, keyClass, keyType);
                }
            } else {
                // Create a key object referring to the device key
                if (keySpec instanceof PKCS11KeySpec) {
                    return newModuleKeyById((PKCS11KeySpec) keySpec, keyClass,
                            keyType, module);
                } else {
                    return newModuleKeyByEncoding(
                            (PKCS11EncodedKeySpec) keySpec, keyClass, keyType,
                            module);
                }
            }
        } catch (CryptoException e) {
            // Only CryptoException is mapped to InvalidKeySpecException; runtime failures such as
            // a bad cast pass through unchanged.
            throw new InvalidKeySpecException("Key not found on device", e);
        }
    }

    private static Key fetchKeyById(PKCS11KeySpec keySpec,
            com.rsa.crypto.ncm.key.e builder,
            byte[] keyClass, byte[] keyType) {
        // The class and type markers are compared by reference, so callers must pass the very
        // arrays returned by KeyAttributes, not equal copies. A class that is neither private nor
        // public goes to builder.a, and a type that is neither RSA nor EC goes to the last branch
        // of its class.
        if (keyClass == KeyAttributes.privateKeyClass()) {
            if (keyType == KeyAttributes.rsaKeyType()) {
                return builder.c(keySpec.
                        getUniqueKeyID());
            } else if (keyType == KeyAttributes.ecKeyType()) {
                return builder.e(keySpec.
                        getUniqueKeyID());
            } else {
                return builder.g(keySpec.
                        getUniqueKeyID());
            }
        } else {
            if (keyClass == KeyAttributes.publicKeyClass()) {
                if (keyType == KeyAttributes.rsaKeyType()) {
                    return builder.b(keySpec.
                            getUniqueKeyID());
                } else if (keyType == KeyAttributes.ecKeyType()) {
                    return builder.d(keySpec.
                            getUniqueKeyID());
                } else {
                    return builder.f(keySpec.
                            getUniqueKeyID());
                }
            } else {
                return builder.a(keySpec.
                        getUniqueKeyID());
            }
        }
    }

    private static Key fetchKeyByEncoding(PKCS11EncodedKeySpec keySpec,
            com.rsa.crypto.ncm.key.e builder,
            byte[] keyClass, byte[] keyType) {
        // The decoded parts hold the manufacturer id at index 0 and the encoded key id at index 1.
        byte[][] parts = PKCS11KeyCodec.decodeKey(keySpec.getEncoded());
        byte[] encodedId = parts[1];
        // The device key id follows an 8-byte prefix
        byte[] id = new byte[encodedId.length - 8];
        System.arraycopy(encodedId, 8, id, 0, id.length);
        // The same reference-compared dispatch as fetchKeyById, but keyed by the stripped id.
        if (keyClass == KeyAttributes.privateKeyClass()) {
            if (keyType == KeyAttributes.rsaKeyType()) {
                return builder.c(id);
            } else if (keyType == KeyAttributes.ecKeyType()) {
                return builder.e(id);
            } else {
                return builder.g(id);
            }
        } else {
            if (keyClass == KeyAttributes.publicKeyClass()) {
                if (keyType == KeyAttributes.rsaKeyType()) {
                    return builder.b(id);
                } else if (keyType == KeyAttributes.ecKeyType()) {
                    return builder.d(id);
                } else {
                    return builder.f(id);
                }
            } else {
                return builder.a(id);
            }
        }
    }

    private static Key newModuleKeyById(PKCS11KeySpec keySpec,
            byte[] keyClass, byte[] keyType, CryptoModule module) {
        // Every class other than the private-key marker, secret included, becomes a public key
        // object here.
        if (keyClass == KeyAttributes.privateKeyClass()) {
            return new Pkcs11PrivateKey(module,
                    keySpec.getManufacturerId(),
                    keySpec.getUniqueKeyID(),
                    "keyLabel",
                    keyType);
        } else {
            return new Pkcs11PublicKey(module,
                    keySpec.getManufacturerId(),
                    keySpec.getUniqueKeyID(),
                    "keyLabel",
                    keyType);
        }
    }

    private static Key newModuleKeyByEncoding(PKCS11EncodedKeySpec keySpec,
            byte[] keyClass, byte[] keyType, CryptoModule module) {
        byte[][] parts = PKCS11KeyCodec.decodeKey(keySpec.getEncoded());
        // Unlike the id path, the full encoded id from parts[1] is kept with its prefix, and no
        // label is given.
        if (keyClass == KeyAttributes.privateKeyClass()) {
            return new Pkcs11PrivateKey(module,
                    parts[0],
                    parts[1],
                    null,
                    keyType);
        } else {
            return new Pkcs11PublicKey(module,
                    parts[0],
                    parts[1],
                    null,
                    keyType);
        }
    }

    /**
     * Create PKCS#11 key generation parameters carrying the attributes
     * implied by the given key attribute sets.
     * 
     * @param spec the base algorithm parameter specification
     * @param baseState the first key attribute set, may be null
     * @param runtimeState the second key attribute set, may be null
     * @return the new parameter specification
     */
    public static AlgorithmParameterSpec createKeyGenSpec(
            AlgorithmParameterSpec spec,
            PKCS11KeyAttributes baseState, PKCS11KeyAttributes runtimeState) {
        List<PKCS11KeyAttribute> attrs = buildAttributes(baseState,
                runtimeState);
        return new PKCS11KeyGenParamSpec(spec, attrs);
    }

    /**
     * Create PKCS#11 key generation parameters carrying the attributes
     * implied by the given key attribute sets.
     * 
     * @param sizeBits the key size
     * @param baseState the first key attribute set, may be null
     * @param runtimeState the second key attribute set, may be null
     * @return the new parameter specification
     */
    public static AlgorithmParameterSpec createKeyGenSpec(
            int sizeBits,
            PKCS11KeyAttributes baseState, PKCS11KeyAttributes runtimeState) {
        List<PKCS11KeyAttribute> attrs = buildAttributes(baseState,
                runtimeState);
        return new PKCS11KeyGenParamSpec(sizeBits, attrs);
    }

    /**
     * Ensure a key is encoded. This allows a PKCS#11 key to lazily encode the
     * (ids as) key material without the caller needing to know format specifics.
     * 
     * @param encoded the current key encoding
     * @param key the key instance
     * @return an encoding of the key
     */
    public static byte[] ensureEncoded(byte[] encoded,
            PKCS11Key key) {
        byte[] result = encoded;
        // Both a null and an empty encoding trigger lazy encoding from the manufacturer and key
        // ids.
        if (result == null || result.length == 0) {
            try {
                result = PKCS11KeyCodec.encodeKey(
                        key.getManufacturerId(),
                        key.getKeyId());
            } catch (Exception e) {
                // Any failure, checked or not, becomes an unchecked SecurityException, so callers
                // of getEncoded need no throws clause.
                throw new SecurityException("Could not ASN.1 encode key.", e);
            }
        }
        return result;
    }

    private static List<PKCS11KeyAttribute> buildAttributes(
            PKCS11KeyAttributes baseState, PKCS11KeyAttributes state) {

        // Null rather than an empty list tells PKCS11KeyGenParamSpec that no attribute sets were
        // given at all.
        if (baseState == null && state == null)
            return null;

        List<PKCS11KeyAttribute> attrs = new ArrayList<PKCS11KeyAttribute>();
        int baseToken = 0;
        int baseUsage = 0;
        if (baseState != null) {
            baseToken = baseState.getTokenFlag();
            baseUsage = baseState.getKeyUsage();
        }

        int token = 0;
        int usage = 0;
        if (state != null) {
            token = state.getTokenFlag();
            usage = state.getKeyUsage();
        }

        // Attribute types are PKCS#11 attribute codes
        if ((baseToken & 2) == 2 || (token & 2) == 2) {
            attrs.add(new PKCS11KeyAttribute(354, false));
        }
        if ((baseToken & 1) == 1 || (token & 1) == 1) {
            attrs.add(new PKCS11KeyAttribute(1, true));
        }

        // Any of the four usage bits 0x100, 0x80, 8 or 4 adds the same pair of attributes 266 and
        // 267, both true.
        if ((baseUsage & 0x100) == 0x100 || (usage & 0x100) == 0x100
                || (baseUsage & 0x80) == 0x80 || (usage & 0x80) == 0x80
                || (baseUsage & 8) == 8 || (usage & 8) == 8
                || (baseUsage & 4) == 4 || (usage & 4) == 4) {
            attrs.add(new PKCS11KeyAttribute(266, true));
            attrs.add(new PKCS11KeyAttribute(267, true));
        }
        if ((baseUsage & 0x40) == 0x40 || (usage & 0x40) == 0x40) {
            attrs.add(new PKCS11KeyAttribute(262, true));
        }
        // The three branches are exclusive in priority order: 0x20 sets both 260 and 261 true,
        // otherwise 2 sets only 260, otherwise 1 sets only 261. For example, usage 3 takes the
        // bit-2 branch, giving 260 true and 261 false.
        if ((baseUsage & 0x20) == 0x20 || (usage & 0x20) == 0x20) {
            attrs.add(new PKCS11KeyAttribute(260, true));
            attrs.add(new PKCS11KeyAttribute(261, true));
        } else if ((baseUsage & 2) == 2 || (usage & 2) == 2) {
            attrs.add(new PKCS11KeyAttribute(260, true));
            attrs.add(new PKCS11KeyAttribute(261, false));
        } else if ((baseUsage & 1) == 1 || (usage & 1) == 1) {
            attrs.add(new PKCS11KeyAttribute(260, false));
            attrs.add(new PKCS11KeyAttribute(261, true));
        }

        return attrs;
    }

    /**
     * Tests whether a module is a PKCS#11 module or not.
     * 
     * @param module the module to test.
     * @return TRUE if the module is a PKCS#11 module, FALSE otherwise.
     */
    public static boolean isPkcs11Module(CryptoModule module) {
        // A null module is reported as not PKCS#11 rather than throwing.
        return module != null && module.getDeviceType()
                .equals(DeviceType.PKCS11.toString());
    }

    /**
     * The name of the encoding format of a PKCS#11 key.
     */
    public static final String formatName = "PKCS11Key";
}
