/*
 * Builds the tables that map a service type and an algorithm name to a factory that creates the
 * object implementing that service. When the class is initialized, the first static block fills
 * RANDOM_FACTORIES, a map from exact random-generator names to factories. The second static block
 * then calls buildServices(), which reads that map to pick the DefaultRandom factory and, in FIPS
 * mode, the SeederPRNG factory. The result is stored in SERVICES, a list of ServiceEntry records,
 * each holding a type constant, a primary name, a factory and an optional array of alternate
 * names. getServices() returns that single list, while getStoreServices() and getModuleServices()
 * build a smaller new list on each call. Each factory's override of a creates a new object, mostly
 * from the FipsContext and device list, and in the module list also from the CryptoModule
 * argument.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cmp.AbstractBlockCipher;
import com.rsa.cryptoj.cmp.AbstractStreamCipher;
import com.rsa.cryptoj.cmp.AesKeySpi;
import com.rsa.cryptoj.cmp.ChaCha20KeySpi;
import com.rsa.cryptoj.cmp.CipherType;
import com.rsa.cryptoj.cmp.CmacKeySpi;
import com.rsa.cryptoj.cmp.DHKeyPairGenerator;
import com.rsa.cryptoj.cmp.DSAKeyPairGenerator;
import com.rsa.cryptoj.cmp.DesKeySpi;
import com.rsa.cryptoj.cmp.DesedeKeySpi;
import com.rsa.cryptoj.cmp.DesxKeySpi;
import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.DhKeyFactory;
import com.rsa.cryptoj.cmp.DhParamGenerator;
import com.rsa.cryptoj.cmp.DsaKeyFactory;
import com.rsa.cryptoj.cmp.DsaParamGenerator;
import com.rsa.cryptoj.cmp.ECKeyPairGenerator;
import com.rsa.cryptoj.cmp.EcKeyFactory;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.HkdfKeySpi;
import com.rsa.cryptoj.cmp.HmacKeySpi;
import com.rsa.cryptoj.cmp.IvParameters;
import com.rsa.cryptoj.cmp.KemKwsCipher;
import com.rsa.cryptoj.cmp.KeyWrapEngine;
import com.rsa.cryptoj.cmp.MasterSecretKeyGenerator;
import com.rsa.cryptoj.cmp.OaepParameters;
import com.rsa.cryptoj.cmp.PbeKeyFactory;
import com.rsa.cryptoj.cmp.PbeKeySpi;
import com.rsa.cryptoj.cmp.PbeParameters;
import com.rsa.cryptoj.cmp.Pbkdf2KeyFactory;
import com.rsa.cryptoj.cmp.Pkcs11HardwareStore;
import com.rsa.cryptoj.cmp.Pkcs12KeyStore;
import com.rsa.cryptoj.cmp.Poly1305KeyFactory;
import com.rsa.cryptoj.cmp.PrfKeyGenerator;
import com.rsa.cryptoj.cmp.PssParameters;
import com.rsa.cryptoj.cmp.RSAKeyFactory;
import com.rsa.cryptoj.cmp.Rc2KeyFactory;
import com.rsa.cryptoj.cmp.Rc2Parameters;
import com.rsa.cryptoj.cmp.Rc4KeyFactory;
import com.rsa.cryptoj.cmp.Rc5KeyFactory;
import com.rsa.cryptoj.cmp.Rc5Parameters;
import com.rsa.cryptoj.cmp.RsaCipher;
import com.rsa.cryptoj.cmp.RsaKeyPairGenerator;
import com.rsa.cryptoj.cmp.RsaPremasterKeyGenerator;
import com.rsa.cryptoj.cmp.ScryptKeyFactory;
import com.rsa.cryptoj.cmp.SecretKeyGeneratorBase;
import com.rsa.cryptoj.cmp.ShamirKeyFactory;
import com.rsa.cryptoj.cmp.SystemSettings;
import com.rsa.cryptoj.cmp.TlsKeyMaterialGenerator;
import com.rsa.cryptoj.cmp.TlsPrfKeyGenerator;
import com.rsa.cryptoj.cmp.X509V1PathBuilder;
import com.rsa.cryptoj.cmp.X509CertFactory;
import com.rsa.cryptoj.cmp.X509V1PathValidator;
import com.rsa.cryptoj.cmp.XtsParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Builds the lists of registered security services.
 */
public class ServiceRegistry {

    // standard services
    public static final String DEFAULT_RANDOM = "DefaultRandom";
    /**
     * Each ServiceEntry below takes one of these strings as its first argument. The type is what
     * separates entries that share a name, such as AES, which is registered under KeyGenerator,
     * SecretKeyFactory, AlgorithmParameters and Cipher.
     */
    public static final String CERT_PATH_BUILDER = "CertPathBuilder";
    /**
     * buildServices() and getStoreServices() each register the same four validators under this
     * type: PKIX, PKIX-SuiteB, PKIX-SuiteBTLS and X.509V1.
     */
    public static final String CERT_PATH_VALIDATOR = "CertPathValidator";
    /**
     * Cert store factories are the only ones that read the param argument. Collection and LDAP
     * cast it to CertStoreParameters, while the PKCS11 store in getModuleServices() passes null in
     * its place.
     */
    public static final String CERT_STORE = "CertStore";
    public static final String CERTIFICATE_FACTORY = "CertificateFactory";
    /**
     * buildServices() registers PKCS12, PKCS12Compat, CaseExactPKCS12 and PKCS15 under this type.
     * getStoreServices() registers the same set without PKCS15, and getModuleServices() registers
     * only PKCS11.
     */
    public static final String KEY_STORE = "KeyStore";
    /**
     * This type holds the DRBG names, the legacy PRNG names, the DefaultRandom entry, SeederPRNG
     * and, in the module list only, RNG.
     */
    public static final String SECURE_RANDOM = "SecureRandom";
    public static final String SIGNATURE = "Signature";
    public static final String MAC = "Mac";
    public static final String CIPHER = "Cipher";
    /**
     * Only DiffieHellman and DSA are registered under this type, both in buildServices().
     */
    public static final String ALGORITHM_PARAMETER_GENERATOR = "AlgorithmParameterGenerator";
    /**
     * Most factories under this type call a no-argument constructor. Only the ECIES, DSA and EC
     * parameter factories pass the FipsContext, and the last two also pass the device list.
     */
    public static final String ALGORITHM_PARAMETERS = "AlgorithmParameters";
    public static final String SECRET_KEY_FACTORY = "SecretKeyFactory";
    public static final String KEY_GENERATOR = "KeyGenerator";
    /**
     * Besides RSA, DiffieHellman, DSA and EC, buildServices() adds DSAWithPKCS11 and RSAWithPKCS11
     * under this type near its end.
     */
    public static final String KEY_PAIR_GENERATOR = "KeyPairGenerator";
    public static final String KEY_FACTORY = "KeyFactory";
    public static final String KEY_AGREEMENT = "KeyAgreement";
    public static final String MESSAGE_DIGEST = "MessageDigest";
    /**
     * Only getModuleServices() uses this type, so the lists from getServices() and
     * getStoreServices() contain no entry of it.
     */
    public static final String HARDWARE_STORE = "HardwareStore";

    /*
     * RANDOM_FACTORIES maps the random algorithm name to a factory that creates that algorithm. It is initialized in a static block.
     */
    private static final Map<String, ServiceFactory> RANDOM_FACTORIES;

    static {

        // Keys are exact names; buildServices() and getModuleServices() look up the default random name here, so only a name spelled exactly as
        // one of these keys gets a factory.
        RANDOM_FACTORIES = new HashMap<String, ServiceFactory>();
        // The unsuffixed HMACDRBG below builds the same SecureRandomServices.HMACDRBG256 as this 256 variant, so the plain
        // name and the 256 name give the same generator.
        RANDOM_FACTORIES.put("HMACDRBG256", new ServiceFactory() {
                // Every factory in this map ignores its param and cm arguments. Each call creates
                // a new generator from fipsContext and deviceTypes, so the map holds recipes
                // rather than live generator objects.
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // The null second argument is the same in every DRBG factory of this map and
                    // in the matching SecureRandom entries near the end of buildServices().
                    return new SecureRandomServices.HMACDRBG256(fipsContext, null, deviceTypes);
                }});
        // HashMap compares keys with String.equals, so only this exact spelling matches. A default
        // name returned as "hmacdrbg" or "HMAC-DRBG" finds no factory in this map.
        RANDOM_FACTORIES.put("HMACDRBG", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    return new SecureRandomServices.HMACDRBG256(fipsContext, null, deviceTypes);
                }});
        // The 128 and 192 variants use their own classes, SecureRandomServices.HMACDRBG128 and SecureRandomServices.HMACDRBG192.
        RANDOM_FACTORIES.put("HMACDRBG128", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // The HMACDRBG128 key is the only way to reach this class through the map,
                    // because the unsuffixed HMACDRBG key maps to the 256 class.
                    return new SecureRandomServices.HMACDRBG128(fipsContext, null, deviceTypes);
                }});
        RANDOM_FACTORIES.put("HMACDRBG192", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // Like the 128 variant, this class is reachable through the map only by its
                    // sized key.
                    return new SecureRandomServices.HMACDRBG192(fipsContext, null, deviceTypes);
                }});
        // HASHDRBG and HASHDRBG128 both build SecureRandomServices.HASHDRBG128, so the unsuffixed name means the 128 variant
        // here, unlike HMACDRBG.
        RANDOM_FACTORIES.put("HASHDRBG", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    return new SecureRandomServices.HASHDRBG128(fipsContext, null, deviceTypes);
                }});
        // The body is identical to the HASHDRBG factory. Keeping the two the same is what makes
        // the unsuffixed name and the 128 name produce the same class when either one is the
        // default.
        RANDOM_FACTORIES.put("HASHDRBG128", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    return new SecureRandomServices.HASHDRBG128(fipsContext, null, deviceTypes);
                }});
        RANDOM_FACTORIES.put("HASHDRBG192", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // The 192 hash variant has only its sized key in this map.
                    return new SecureRandomServices.HASHDRBG192(fipsContext, null, deviceTypes);
                }});
        RANDOM_FACTORIES.put("HASHDRBG256", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // Unlike HMACDRBG, the 256-bit hash variant is not reached by the unsuffixed
                    // name; only HASHDRBG256 builds it.
                    return new SecureRandomServices.HASHDRBG256(fipsContext, null, deviceTypes);
                }});
        // CTRDRBG and CTRDRBG128 both build SecureRandomServices.CTRDRBG128, matching the HASHDRBG pairing rather than the
        // HMACDRBG one.
        RANDOM_FACTORIES.put("CTRDRBG", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // CTRDRBG and CTRDRBG128 produce the same class. For example, a default name
                    // of "CTRDRBG" leads the DefaultRandom entry to build a CTRDRBG128.
                    return new SecureRandomServices.CTRDRBG128(fipsContext, null, deviceTypes);
                }});
        RANDOM_FACTORIES.put("CTRDRBG128", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    return new SecureRandomServices.CTRDRBG128(fipsContext, null, deviceTypes);
                }});
        RANDOM_FACTORIES.put("CTRDRBG192", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // The 192 counter variant is reachable only by its sized key.
                    return new SecureRandomServices.CTRDRBG192(fipsContext, null, deviceTypes);
                }});
        RANDOM_FACTORIES.put("CTRDRBG256", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    // The 256 counter variant likewise has only its sized key, since the
                    // unsuffixed CTRDRBG maps to 128.
                    return new SecureRandomServices.CTRDRBG256(fipsContext, null, deviceTypes);
                }});
        // Both FIPS186 names build SecureRandomServices.FIPS186Random with no null middle argument, unlike the DRBG
        // constructors.
        RANDOM_FACTORIES.put("FIPS186Random", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                }});
        // FIPS186PRNG is also a SecureRandom entry name in buildServices(), and both routes
        // construct the same FIPS186Random class from the same two arguments.
        RANDOM_FACTORIES.put("FIPS186PRNG", new ServiceFactory() {
                public Object a(Object param, FipsContext fipsContext,
                        List<DeviceType> deviceTypes, CryptoModule cm) {
                    return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                }});
    }

    /*
     * SERVICES is the list of all registered services: MessageDigests, KeyAgreements, KeyFactories,
     * KeyGenerators, KeyPairGenerators, Signature algorithms and others.
     */
    private static final List<ServiceEntry> SERVICES;

    static {

        // Must run after the block that fills RANDOM_FACTORIES; see the note on RANDOM_FACTORIES.
        SERVICES = buildServices();

    }

    /**
     * Builds the full registry. Factories here pass null as the CryptoModule where a constructor
     * takes one, except the RSA and DSA key pair generators, which pass cm through. Each ServiceFactory
     * creates a new object on every call, so the list holds factories, not shared instances.
     */
    private static List<ServiceEntry> buildServices() {
        // ArrayList keeps the order of the add calls, so the list is grouped by type in the order
        // written here: digests, key agreements, key factories, generators, secret key factories,
        // parameters, ciphers, MACs, signatures, randoms, PKCS11 items, stores and paths.
        List<ServiceEntry> registry = new ArrayList<ServiceEntry>();

        // Each ServiceEntry gets a type constant, a primary name, a factory and, optionally, a
        // String[] of alternate names. Numeric names are listed twice, bare and with the "OID."
        // prefix, so both spellings are registered. MessageDigestServices, ServiceEntry and
        // ServiceFactory are not imported, so they belong to this same package.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "MD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Null fills the CryptoModule slot here. getModuleServices() registers MD5
                        // with the same aliases but passes the caller's cm.
                        return new MessageDigestServices.MD5(fipsContext, deviceTypes, null);
                    }},
                new String[] {"1.2.840.113549.2.5", "OID.1.2.840.113549.2.5"}));

        // Here MD2 follows MD5, while getModuleServices() lists MD2 first. The order differs but
        // the aliases match.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "MD2",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.MD2(fipsContext, deviceTypes, null);
                    }},
                new String[] {"1.2.840.113549.2.2", "OID.1.2.840.113549.2.2"}));

        // RIPEMD160 and SHA224 use two-argument constructors with no CryptoModule slot, and
        // neither appears in getModuleServices().
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "RIPEMD160",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.RIPEMD160(fipsContext, deviceTypes);
                    }},
                new String[] {"1.3.36.3.2.1", "OID.1.3.36.3.2.1"}));

        // The bare alias "SHA" is registered here, so a digest request for plain SHA is answered
        // by this SHA1 entry alongside "SHA-1".
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA1(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-1", "SHA", "1.3.14.3.2.26", "OID.1.3.14.3.2.26"}));

        // SHA224 is the only SHA-2 digest here whose constructor takes no third argument.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA224(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-224", "2.16.840.1.101.3.4.2.4",
                "OID.2.16.840.1.101.3.4.2.4"}));

        // The hyphenated "SHA-256" is the alias and the unhyphenated "SHA256" the primary name.
        // SHA384 and SHA512 below follow the same pattern.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA256(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-256", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA384(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-384", "2.16.840.1.101.3.4.2.2", "OID.2.16.840.1.101.3.4.2.2"}));

        // The module list registers SHA512 with identical aliases but passes cm instead of null.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA512(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-512", "2.16.840.1.101.3.4.2.3", "OID.2.16.840.1.101.3.4.2.3"}));

        // The primary name uses a hyphen, the alias "SHA-512/224" uses a slash, and the class uses
        // an underscore, because Java identifiers cannot contain a hyphen.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA512-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA512_224(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-512/224", "2.16.840.1.101.3.4.2.5", "OID.2.16.840.1.101.3.4.2.5"}));

        // Same naming scheme as SHA512-224: hyphen in the primary name, slash in the alias,
        // underscore in the class.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA512-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA512_256(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-512/256", "2.16.840.1.101.3.4.2.6", "OID.2.16.840.1.101.3.4.2.6"}));

        // For SHA-3 the primary name carries the hyphen and the alias drops it ("SHA3224"). This
        // is the reverse of SHA-2, where "SHA-224" is the alias.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA3-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA3_224(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA3224", "2.16.840.1.101.3.4.2.7", "OID.2.16.840.1.101.3.4.2.7"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA3-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA3_256(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA3256", "2.16.840.1.101.3.4.2.8", "OID.2.16.840.1.101.3.4.2.8"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA3-384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA3_384(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA3384", "2.16.840.1.101.3.4.2.9", "OID.2.16.840.1.101.3.4.2.9"}));

        // The last SHA-3 digest. None of the four SHA-3 digests is registered in
        // getModuleServices().
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA3-512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA3_512(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA3512", "2.16.840.1.101.3.4.2.10", "OID.2.16.840.1.101.3.4.2.10"}));

        // The SHAKE entries follow the SHA-2 pattern: primary without a hyphen and "SHAKE-128" as
        // the alias.
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHAKE128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHAKE128(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHAKE-128", "2.16.840.1.101.3.4.2.11", "OID.2.16.840.1.101.3.4.2.11"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHAKE256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHAKE256(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHAKE-256", "2.16.840.1.101.3.4.2.12", "OID.2.16.840.1.101.3.4.2.12"}));

        // The aliases DH and Diffie-Hellman are reused under KeyFactory, KeyPairGenerator,
        // AlgorithmParameters and AlgorithmParameterGenerator. The service type tells each of
        // those entries apart.
        registry.add(new ServiceEntry(KEY_AGREEMENT, "DiffieHellman",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DhKeyAgreement(fipsContext, deviceTypes);
                    }},
                new String[]{"DH", "Diffie-Hellman", "1.2.840.113549.1.3.1", "OID.1.2.840.113549.1.3.1"}));

        // "EC" is an alias of this key agreement, so requesting EC under KeyAgreement gives ECDH,
        // while under KeyFactory and KeyPairGenerator "EC" is the primary name.
        registry.add(new ServiceEntry(KEY_AGREEMENT, "ECDH",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdhKeyAgreement.ECDH(fipsContext, deviceTypes);
                    }},
                new String[]{"EC", "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2"}));

        // ECDHC has no alias array; the three-argument ServiceEntry constructor is used when there are no
        // aliases.
        registry.add(new ServiceEntry(KEY_AGREEMENT, "ECDHC",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdhKeyAgreement.ECDHC(fipsContext, deviceTypes);
                    }}));

        // Built with a null CryptoModule. getModuleServices() has an RSA KeyFactory that forwards
        // cm to the same class.
        registry.add(new ServiceEntry(KEY_FACTORY, "RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RSAKeyFactory(fipsContext, deviceTypes, null);
                    }},
                new String[]{"1.2.840.113549.1.1.1", "OID.1.2.840.113549.1.1.1", "SHA1withRSAPSS"}));

        // The same four numeric strings also alias the DSA KeyPairGenerator, so both services
        // answer to them.
        registry.add(new ServiceEntry(KEY_FACTORY, "DSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaKeyFactory(fipsContext, deviceTypes, null);
                    }},
                new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));

        // Only the two name spellings are aliases, with no numeric forms. DhKeyFactory takes no
        // CryptoModule and has no counterpart in getModuleServices().
        registry.add(new ServiceEntry(KEY_FACTORY, "DiffieHellman",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DhKeyFactory(fipsContext, deviceTypes);
                    }},
                new String[]{"DH", "Diffie-Hellman"}));

        // After the algorithm names come curve names, five per curve: a short name such as P256, a
        // lower-case hyphenated form such as p-256, an EC-prefixed name, a bare numeric string and
        // its OID.-prefixed twin. getModuleServices() repeats this whole array, so the two copies
        // must be changed together.
        registry.add(new ServiceEntry(KEY_FACTORY, "EC",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Two arguments here. The module list constructs EcKeyFactory with a third
                        // argument, cm.
                        return new EcKeyFactory(fipsContext, deviceTypes);
                    }},
                new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1",
                "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2",
                "P192", "p-192", "ECsecp192r1", "1.2.840.10045.3.1.1", "OID.1.2.840.10045.3.1.1",
                "P256", "p-256", "ECsecp256r1", "1.2.840.10045.3.1.7", "OID.1.2.840.10045.3.1.7",
                "P224", "p-224", "ECsecp224r1", "1.3.132.0.33", "OID.1.3.132.0.33",
                "P384", "p-384", "ECsecp384r1", "1.3.132.0.34", "OID.1.3.132.0.34",
                "P521", "p-521", "ECsecp521r1", "1.3.132.0.35", "OID.1.3.132.0.35",
                "K163", "k-163", "ECsect163k1", "1.3.132.0.1", "OID.1.3.132.0.1",
                "B163", "b-163", "ECsect163r2", "1.3.132.0.15", "OID.1.3.132.0.15",
                "K233", "k-233", "ECsect233k1", "1.3.132.0.26", "OID.1.3.132.0.26",
                "B233", "b-233", "ECsect233r1", "1.3.132.0.27", "OID.1.3.132.0.27",
                "K283", "k-283", "ECsect283k1", "1.3.132.0.16", "OID.1.3.132.0.16",
                "B283", "b-283", "ECsect283r1", "1.3.132.0.17", "OID.1.3.132.0.17",
                "K409", "k-409", "ECsect409k1", "1.3.132.0.36", "OID.1.3.132.0.36",
                "B409", "b-409", "ECsect409r1", "1.3.132.0.37", "OID.1.3.132.0.37",
                "K571", "k-571", "ECsect571r1", "1.3.132.0.38", "OID.1.3.132.0.38",
                "B571", "b-571", "ECsect571r1", "1.3.132.0.39", "OID.1.3.132.0.39"}));

        // RSA is the only KeyPairGenerator here with no alternate names, so it is registered
        // through the three-argument ServiceEntry constructor.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // cm is forwarded even in this default list, so a caller that passes a
                        // module when invoking this factory gets a module-bound RSA generator from
                        // getServices() as well.
                        return new RsaKeyPairGenerator(fipsContext, deviceTypes, cm);
                    }}));

        // DHKeyPairGenerator takes no CryptoModule, and the aliases match those of the
        // DiffieHellman key factory.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "DiffieHellman",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DHKeyPairGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"DH", "Diffie-Hellman"}));

        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "DSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Like the RSA generator, this forwards cm rather than passing null.
                        return new DSAKeyPairGenerator(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));

        // The aliases are the first eight of the EC KeyFactory's list, without the per-curve
        // names.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "EC",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Two arguments here, while the EC generator in getModuleServices() passes
                        // cm as a third argument.
                        return new ECKeyPairGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1",
                "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2"}));

        // "Rijndael" is registered as an alias of AES only for KeyGenerator; the AES
        // SecretKeyFactory and Cipher entries do not carry it.
        registry.add(new ServiceEntry(KEY_GENERATOR, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.AesKeyGenerator(fipsContext, deviceTypes, null);
                    }},
                new String[]{"Rijndael"}));

        // ChaCha20KeyGenerator takes two arguments and has no alternate names.
        registry.add(new ServiceEntry(KEY_GENERATOR, "ChaCha20",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.ChaCha20KeyGenerator(fipsContext, deviceTypes);
                    }}));

        // DES and DESX use two-argument generators with no aliases.
        registry.add(new ServiceEntry(KEY_GENERATOR, "DES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.DesKeyGenerator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "DESX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.DesxKeyGenerator(fipsContext, deviceTypes);
                    }}));

        // TripleDES and 3DES alias DESede here, and the same pair is repeated on the DESede
        // SecretKeyFactory and Cipher entries.
        registry.add(new ServiceEntry(KEY_GENERATOR, "DESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.DesedeKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"TripleDES", "3DES"}));

        // Constructs HmacSha128ModuleKeyGenerator with null. The module list builds the same class
        // for HmacMD5 but passes cm.
        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacMD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha128ModuleKeyGenerator(fipsContext, deviceTypes, null);
                    }},
                new String[]{"HMacWithMD5"}));

        // "Hmac" is an alias of HmacSHA1 under KeyGenerator, while under SecretKeyFactory "Hmac"
        // is a primary name of its own.
        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // The module list builds HmacSha160ModuleKeyGenerator with cm for this
                        // same name and aliases.
                        return new SecretKeyGeneratorBase.HmacSha160ModuleKeyGenerator(fipsContext, deviceTypes, null);
                    }},
                new String[]{"HMacWithSHA1", "Hmac"}));

        // The SHA-2 HMAC generators from here to HmacSHA512 take two arguments, with no
        // CryptoModule slot.
        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha224KeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA224"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha256KeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA256"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha384KeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA384"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha512KeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA512"}));

        // The SHA3 HMAC names map to the Alt generator classes, which are separate from the plain
        // SHA-2 generators of the same bit length.
        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA3-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha224AltKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA3-224"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA3-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha256AltKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA3-256"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA3-384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha384AltKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA3-384"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA3-512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha512AltKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"HMacWithSHA3-512"}));

        // The Cmac and Poly1305 key generators have no alternate names.
        registry.add(new ServiceEntry(KEY_GENERATOR, "Cmac",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.CmacKeyGenerator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "Poly1305",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.Poly1305KeyGenerator(fipsContext, deviceTypes);
                    }}));

        // RC2 and RC5 have no aliases. Only RC4 among the three carries one.
        registry.add(new ServiceEntry(KEY_GENERATOR, "RC2",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.Rc2KeyGenerator(fipsContext, deviceTypes);
                    }}));

        // ARCFOUR is registered only for the RC4 KeyGenerator; the RC4 SecretKeyFactory and Cipher
        // entries have no aliases.
        registry.add(new ServiceEntry(KEY_GENERATOR, "RC4",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.Rc4KeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"ARCFOUR"}));

        registry.add(new ServiceEntry(KEY_GENERATOR, "RC5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.Rc5KeyGenerator(fipsContext, deviceTypes);
                    }}));

        // SssKeyGenerator takes two arguments, while the SSS SecretKeyFactory passes a null third
        // argument to ShamirKeyFactory.
        registry.add(new ServiceEntry(KEY_GENERATOR, "SSS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.SssKeyGenerator(fipsContext, deviceTypes);
                    }}));

        // The Ibm name is an alias of the Sun name, so both build PrfKeyGenerator.
        registry.add(new ServiceEntry(KEY_GENERATOR, "SunTlsPrf",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PrfKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"IbmTlsPrf"}));

        // Unlike the premaster, master and key-material generators below, the Tls12 PRF is its own
        // entry with a different class, TlsPrfKeyGenerator, rather than an alias.
        registry.add(new ServiceEntry(KEY_GENERATOR, "SunTls12Prf",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new TlsPrfKeyGenerator(fipsContext, deviceTypes);
                    }}));

        // The Tls12 premaster name is an alias here, so the same RsaPremasterKeyGenerator serves
        // both versions.
        registry.add(new ServiceEntry(KEY_GENERATOR, "SunTlsRsaPremasterSecret",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaPremasterKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"IbmTlsRsaPremasterSecret", "SunTls12RsaPremasterSecret"}));

        // Master secret follows the premaster pattern: the Ibm and Tls12 names are aliases of one
        // entry.
        registry.add(new ServiceEntry(KEY_GENERATOR, "SunTlsMasterSecret",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MasterSecretKeyGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"IbmTlsMasterSecret", "SunTls12MasterSecret"}));

        // Key material also folds its Ibm and Tls12 names into one entry built from
        // TlsKeyMaterialGenerator.
        registry.add(new ServiceEntry(KEY_GENERATOR, "SunTlsKeyMaterial",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new TlsKeyMaterialGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"IbmTlsKeyMaterial", "SunTls12KeyMaterial"}));

        // Passes null for the CryptoModule. The AES entry in getModuleServices() passes cm, and
        // neither entry has an alias.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AesKeySpi(fipsContext, deviceTypes, null);
                    }}));

        // ChaCha20KeySpi takes a third argument, given null here. ChaCha20 has no module-list
        // counterpart.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "ChaCha20",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new ChaCha20KeySpi(fipsContext, deviceTypes, null);
                    }}));

        // DES and DESX secret key factories take two arguments and have no aliases.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "DES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DesKeySpi(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "DESX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DesxKeySpi(fipsContext, deviceTypes);
                    }}));

        // These are the same TripleDES and 3DES aliases as on the DESede KeyGenerator.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "DESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DesedeKeySpi(fipsContext, deviceTypes);
                    }},
                new String[]{"TripleDES", "3DES"}));

        // Every Hmac-named SecretKeyFactory entry from here through "Hmac" constructs HmacKeySpi
        // with the same three arguments. The constructor receives no algorithm name, so an HmacMD5
        // instance and an HmacSHA512 instance are built identically.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacMD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        // Same constructor call as every other Hmac secret key factory here. Only the entry name
        // differs.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA3-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA3-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA3-384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HmacSHA3-512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        // A generic name that also builds HmacKeySpi. It is the only HMAC secret key factory name
        // registered in getModuleServices().
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "Hmac",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        // CmacKeySpi receives null for its third argument here, and Cmac has no module-list entry.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "Cmac",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new CmacKeySpi(fipsContext, deviceTypes, null);
                    }}));

        // Poly1305KeyFactory also takes a null third argument.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "Poly1305",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Poly1305KeyFactory(fipsContext, deviceTypes, null);
                    }}));

        // The RC2, RC4 and RC5 secret key factories use two-argument constructors and have no
        // aliases.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "RC2",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc2KeyFactory(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "RC4",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc4KeyFactory(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "RC5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc5KeyFactory(fipsContext, deviceTypes);
                    }}));

        // The same primary name and numeric aliases appear again under AlgorithmParameters and
        // Cipher, each with its own factory.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithMD5AndDES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeySpi.PbeMd5DesKeySpi(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.3", "1.2.840.113549.1.5.3"}));

        // PBEWithSHAAndRC2 is the non-numeric alias, and the same three alternates are repeated on
        // the matching parameters and cipher entries.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBXIaaaIMZ1RvuNG1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeySpi.PbeSha1Rc2KeySpi(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.11", "1.2.840.113549.1.5.11", "PBEWithSHAAndRC2"}));

        // One Pkcs12PbeKeySpi factory answers to every alias in this array, covering 3-key and
        // 2-key DESede, RC2 and RC4 names and their numeric forms, HmacPKCS12PBESHA1 and
        // PBEWithSHA1AndDESede.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PKCS12PBE",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeySpi.Pkcs12PbeKeySpi(fipsContext, deviceTypes);
                    }},
                new String[]{"PKCS12PBEWithSHA1AndDESede", "PKCS12PBEWithSHA1And3keyDESede",
                "OID.1.2.840.113549.1.12.1.3", "1.2.840.113549.1.12.1.3",
                "PKCS12PBEWithSHA1And2keyDESede",
                "OID.1.2.840.113549.1.12.1.4", "1.2.840.113549.1.12.1.4", "PKCS12PBXIaaaIMZ1RvuNG1_128",
                "OID.1.2.840.113549.1.12.1.5", "1.2.840.113549.1.12.1.5", "PKCS12PBXIaaaIMZ1RvuNG1_40",
                "OID.1.2.840.113549.1.12.1.6", "1.2.840.113549.1.12.1.6", "PKCS12PBEWithSHA1AndRC4_40",
                "OID.1.2.840.113549.1.12.1.2", "1.2.840.113549.1.12.1.2", "PKCS12PBEWithSHA1AndRC4_128",
                "OID.1.2.840.113549.1.12.1.1", "1.2.840.113549.1.12.1.1", "HmacPKCS12PBESHA1",
                "PBEWithSHA1AndDESede"}
        ));

        // The alias PBMHmacSHA1 is the primary name of a MAC entry further down, and the two are
        // separated by type.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBM",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeySpi.PbmKeySpi(fipsContext, deviceTypes);
                    }},
                new String[] {"PBMHmacSHA1",
                "OID.1.2.840.113533.7.66.13", "1.2.840.113533.7.66.13"}));

        // This name has its own entry and class, Pkcs12PbeSha1Rc2KeySpi, rather than being folded
        // into PKCS12PBE's aliases.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PKCS12PBXIaaaIMZ1RvuNG1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeySpi.Pkcs12PbeSha1Rc2KeySpi(fipsContext, deviceTypes);
                    }}));

        // Same alias pattern as PBEWithSHA1AndRC2: two numeric forms plus a short PBEWithSHA...
        // name.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithSHA1AndDES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeySpi.PbeSha1DesKeySpi(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.10", "1.2.840.113549.1.5.10", "PBEWithSHAAndDES"}));

        // From here the PBE secret key factories come from PbeKeyFactory rather than PbeKeySpi.
        // PBEWithSHAAnd3KeyTripleDES is its only alias.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA1AndDESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha1DesEde(fipsContext, deviceTypes);
                    }},
                new String[]{"PBEWithSHAAnd3KeyTripleDES"}));

        // The ten AES PBE secret key factories pair each of SHA1, 224, 256, 384 and 512 with
        // AES_128 and AES_256. None has an alias, and the Cipher section registers the same ten
        // names.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBDMfrtSnrdKKP6TajLPZ_835",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha1Aes128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBBSyjdDidlCKQ7DmlRWL_553",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha1Aes256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA224AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha224Aes128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA224AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha224Aes256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA256AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha256Aes128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA256AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha256Aes256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA384AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha384Aes128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA384AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha384Aes256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA512AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha512Aes128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBEWithHmacSHA512AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeKeyFactory.PbeHmacSha512Aes256(fipsContext, deviceTypes);
                    }}));

        // Each PBKDF2 entry lists the Hmac spelling of its own name as the single alias, for
        // example PBKDF2WithHmacSHA1 for PBKDF2WithSHA1.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha1(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA1"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha224(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA224"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha256(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA256"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha384(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA384"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha512(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA512"}));

        // The hyphen stays in both the primary name and the alias, and becomes an underscore only
        // in the class name.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA512-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha512_224(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA512-224"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "PBKDF2WithSHA512-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pbkdf2KeyFactory.Pbkdf2Sha512_256(fipsContext, deviceTypes);
                    }},
                new String[]{"PBKDF2WithHmacSHA512-256"}));

        // The only primary name here written all in lower case. ScryptKeyFactory takes two
        // arguments.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "scrypt",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new ScryptKeyFactory(fipsContext, deviceTypes);
                    }}));

        // ShamirKeyFactory gets null as its third argument, like the other three-argument secret
        // key factories in this list.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new ShamirKeyFactory(fipsContext, deviceTypes, null);
                    }}));

        // KDFTLS10 has an alias that spells out its digests. The three KDFTLS12 entries below have
        // none.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "KDFTLS10",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new TlsKdfKeyFactory.KDFTLS10(fipsContext, deviceTypes);
                    }},
                new String[]{"KDFTLS10WithSHA1andMD5"}));

        // The TLS 1.2 KDF names carry the digest in the primary name and have no alternate
        // spelling.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "KDFTLS12WithSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new TlsKdfKeyFactory.KDFTLS12WithSHA256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "KDFTLS12WithSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new TlsKdfKeyFactory.KDFTLS12WithSHA384(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "KDFTLS12WithSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new TlsKdfKeyFactory.KDFTLS12WithSHA512(fipsContext, deviceTypes);
                    }}));

        // Each HKDF entry has its Hmac spelling as the one alias, matching the PBKDF2 pattern.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HkdfKeySpi.HkdfSha1Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA1"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HkdfKeySpi.HkdfSha224Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA224"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HkdfKeySpi.HkdfSha256Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA256"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HkdfKeySpi.HkdfSha384Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA384"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HkdfKeySpi.HkdfSha512Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA512"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA512-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // The class name drops the separator entirely (HkdfSha512224Spi), while
                        // the PBKDF2 and SSKDF classes use an underscore for the same digest.
                        return new HkdfKeySpi.HkdfSha512224Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA512-224"}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "HKDFWithSHA512-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HkdfKeySpi.HkdfSha512256Spi(fipsContext, deviceTypes);
                    }},
                new String[]{"HKDFWithHmacSHA512-256"}));

        // The SSKDF entries have no aliases. The names use a lower-case "with", unlike the HKDF
        // and PBKDF2 names.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSKDFwithSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SskdfKeyFactory.SSKDFwithSHA224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSKDFwithSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SskdfKeyFactory.SSKDFwithSHA256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSKDFwithSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SskdfKeyFactory.SSKDFwithSHA384(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSKDFwithSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SskdfKeyFactory.SSKDFwithSHA512(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSKDFwithSHA512-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // The hyphen in the entry name becomes an underscore in the nested class
                        // name.
                        return new SskdfKeyFactory.SSKDFwithSHA512_224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "SSKDFwithSHA512-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SskdfKeyFactory.SSKDFwithSHA512_256(fipsContext, deviceTypes);
                    }}));

        // AesParameters is built with no arguments, so fipsContext and deviceTypes do not affect
        // the parameter object. The numeric aliases match those of the AES Cipher.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new IvParameters.AesParameters();
                    }},
                new String[]{"OID.2.16.840.1.101.3.4.1", "2.16.840.1.101.3.4.1"}));

        // ChaCha20-Poly1305 is an alias of these parameters, while the matching cipher is
        // registered as ChaCha20WithPoly1305, a different spelling.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "ChaCha20",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new ChaCha20Parameters();
                    }},
                new String[]{"ChaCha20-Poly1305"}));

        // RC2 parameters share their numeric aliases with the RC2 Cipher entry.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "RC2",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc2Parameters();
                    }},
                new String[]{"OID.1.2.840.113549.3.2", "1.2.840.113549.3.2"}));

        // RC5 parameters likewise share their two numeric aliases with the RC5 Cipher.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "RC5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc5Parameters();
                    }},
                new String[]{"OID.1.2.840.113549.3.9", "1.2.840.113549.3.9"}));

        // A single factory object is shared by the six PBE parameter entries below. Sharing it is
        // harmless to state because each call to a still constructs a new PbeParameters.
        ServiceFactory pbeAlgParams = new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeParameters();}};

        // The generic PBE name has no aliases and reuses the shared factory.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PBE", pbeAlgParams));

        // Same numeric aliases as the PBEWithMD5AndDES secret key factory and cipher.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PBEWithMD5AndDES",
                pbeAlgParams,
                new String[]{"OID.1.2.840.113549.1.5.3", "1.2.840.113549.1.5.3"}));

        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PBEWithSHA1AndDES",
                pbeAlgParams,
                new String[]{"OID.1.2.840.113549.1.5.10", "1.2.840.113549.1.5.10", "PBEWithSHAAndDES"}));

        // Same three alternates as the PBEWithSHA1AndRC2 secret key factory and cipher.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PBXIaaaIMZ1RvuNG1",
                pbeAlgParams,
                new String[]{"OID.1.2.840.113549.1.5.11", "1.2.840.113549.1.5.11", "PBEWithSHAAndRC2"}));

        // The aliases include PBEWithSHA1AndDESede and the 3-key spelling, so under
        // AlgorithmParameters those names reach the shared PBE factory.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PKCS12PBEWithSHA1AndDESede",
                pbeAlgParams,
                new String[]{"PKCS12PBEWithSHA1And3keyDESede", "PBEWithSHA1AndDESede",
                "PBEWithSHAAnd3KeyTripleDES", "OID.1.2.840.113549.1.12.1.3",
                "1.2.840.113549.1.12.1.3"}));

        // The 2-key DESede parameters use the shared factory with only the numeric aliases.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PKCS12PBEWithSHA1And2keyDESede",
                pbeAlgParams,
                new String[]{"OID.1.2.840.113549.1.12.1.4", "1.2.840.113549.1.12.1.4"}));

        // ExtendedPBE builds ExtendedPbeParameters, not na, and claims PBEWithHmacSHA1AndDESede and its OID, which
        // the Cipher section registers as a primary name.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "ExtendedPBE",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new ExtendedPbeParameters();
                    }},
                new String[]{"PBEWithHmacSHA1AndDESede", "OID.1.2.840.113549.1.5.14",
                "1.2.840.113549.1.5.14"}));

        // The parameter classes from PSS to BPS all use no-argument constructors and have no
        // aliases.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "PSS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PssParameters();
                    }}));

        // IvParameters is also the outer class of AesParameters used for the AES entry above. This
        // entry builds the outer class itself.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "IV",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new IvParameters();
                    }}));

        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "GCM",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new GcmParameters();
                    }}));

        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "CCM",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new CcmParameters();
                    }}));

        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "XTS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new XtsParameters();
                    }}));

        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "BPS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new BpsParameters();
                    }}));

        // X942DH is added here on top of the usual DH spellings. The parameter generator below
        // adds further X942 variants.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "DiffieHellman",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DiffieHellmanParameters();
                    }},
                new String[]{"DH", "Diffie-Hellman", "X942DH"}));

        // EciesParameters takes only fipsContext and not the device list.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "ECIES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EciesParameters(fipsContext);
                    }}));

        // DSA parameters take both fipsContext and deviceTypes, and have no aliases.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "DSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaParameters(fipsContext, deviceTypes);
                    }}));

        // The EC parameters answer to ECDSA, ECDH and ECDHC as well as EC, plus two numeric pairs.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "EC",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcParameters(fipsContext, deviceTypes);
                    }},
                new String[]{"ECDSA", "1.2.840.10045.4.1", "OID.1.2.840.10045.4.1", "ECDH", "ECDHC",
                "1.2.840.10045.2.2", "OID.1.2.840.10045.2.2"}));

        // OaepParameters is built with no arguments and no aliases.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETERS, "OAEP",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new OaepParameters();
                    }}));

        // Five aliases: the two DH spellings and three X942 spellings.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETER_GENERATOR, "DiffieHellman",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DhParamGenerator(fipsContext, deviceTypes);
                    }},
                new String[]{"DH", "Diffie-Hellman", "X942DiffieHellman", "X942DH", "X942Diffie-Hellman"}));

        // DsaParamGenerator has no aliases, so only the name DSA reaches it under this type.
        registry.add(new ServiceEntry(ALGORITHM_PARAMETER_GENERATOR, "DSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaParamGenerator(fipsContext, deviceTypes);
                    }}));

        // Built here with the caller's deviceTypes and null for the module. The AES cipher in
        // getModuleServices() ignores deviceTypes and passes cm.
        registry.add(new ServiceEntry(CIPHER, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractBlockCipher.AesCipher(fipsContext, deviceTypes, null);
                    }},
                new String[]{"OID.2.16.840.1.101.3.4.1", "2.16.840.1.101.3.4.1"}));

        // Six aliases: three numeric strings, each in bare and OID.-prefixed form, all mapping to
        // one RFC 3394 wrap cipher.
        registry.add(new ServiceEntry(CIPHER, "AESKeyWrapRFC3394",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new KeyWrapEngine.AesKeyWrapRfc3394Cipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.2.16.840.1.101.3.4.1.5", "2.16.840.1.101.3.4.1.5", "OID.2.16.840.1.101.3.4.1.25",
                "2.16.840.1.101.3.4.1.25", "OID.2.16.840.1.101.3.4.1.45", "2.16.840.1.101.3.4.1.45"}));

        // The same three-pair layout as RFC 3394, mapped to the RFC 5649 wrap cipher.
        registry.add(new ServiceEntry(CIPHER, "AESKeyWrapRFC5649",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new KeyWrapEngine.AesKeyWrapRfc5649Cipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.2.16.840.1.101.3.4.1.8", "2.16.840.1.101.3.4.1.8", "OID.2.16.840.1.101.3.4.1.28",
                "2.16.840.1.101.3.4.1.28", "OID.2.16.840.1.101.3.4.1.48", "2.16.840.1.101.3.4.1.48"}));

        // ChaCha20 and ChaCha20WithPoly1305 are separate entries with separate classes, and
        // neither has an alias.
        registry.add(new ServiceEntry(CIPHER, "ChaCha20",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractStreamCipher.ChaCha20Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "ChaCha20WithPoly1305",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractStreamCipher.ChaCha20Poly1305Cipher(fipsContext, deviceTypes);
                    }}));

        // DES and DESX ciphers are two-argument AbstractBlockCipher subclasses with no aliases.
        registry.add(new ServiceEntry(CIPHER, "DES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractBlockCipher.DesCipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "DESX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractBlockCipher.DesxCipher(fipsContext, deviceTypes);
                    }}));

        // These are the same TripleDES and 3DES aliases as on the DESede KeyGenerator and
        // SecretKeyFactory.
        registry.add(new ServiceEntry(CIPHER, "DESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractBlockCipher.DesedeCipher(fipsContext, deviceTypes);
                    }},
                new String[]{"TripleDES", "3DES"}));

        // Rc2Cipher is not imported, so it belongs to this package, unlike the AbstractBlockCipher
        // classes above.
        registry.add(new ServiceEntry(CIPHER, "RC2",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc2Cipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.3.2", "1.2.840.113549.3.2"}));

        // The RC4 stream cipher has no aliases, so ARCFOUR is not a Cipher name here.
        registry.add(new ServiceEntry(CIPHER, "RC4",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractStreamCipher.Rc4Cipher(fipsContext, deviceTypes);
                    }}));

        // Rc5Cipher comes from this package and carries the same numeric aliases as the RC5
        // parameters.
        registry.add(new ServiceEntry(CIPHER, "RC5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Rc5Cipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.3.9", "1.2.840.113549.3.9"}));

        // The three PBE ciphers from here use classes from this package, each with the numeric
        // aliases also used by the matching parameters entry.
        registry.add(new ServiceEntry(CIPHER, "PBEWithMD5AndDES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeWithMd5AndDesCipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.3", "1.2.840.113549.1.5.3"}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithSHA1AndDES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeWithSha1AndDesCipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.10", "1.2.840.113549.1.5.10", "PBEWithSHAAndDES"}));

        registry.add(new ServiceEntry(CIPHER, "PBXIaaaIMZ1RvuNG1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeWithSha1AndRc2Cipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.11", "1.2.840.113549.1.5.11", "PBEWithSHAAndRC2"}));

        // The numeric aliases here are the same strings the ExtendedPBE parameters entry lists,
        // each registered under its own type.
        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA1AndDESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA1AndDESede(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.5.14", "1.2.840.113549.1.5.14"}));

        // The ten PBEWithHmac...AndAES ciphers mirror the ten secret key factory names and use
        // nested PbeCipher classes, none with aliases.
        registry.add(new ServiceEntry(CIPHER, "PBDMfrtSnrdKKP6TajLPZ_835",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA1AndAES_128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBBSyjdDidlCKQ7DmlRWL_553",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA1AndAES_256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA224AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA224AndAES_128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA224AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA224AndAES_256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA256AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA256AndAES_128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA256AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA256AndAES_256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA384AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA384AndAES_128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA384AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA384AndAES_256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA512AndAES_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA512AndAES_128(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "PBEWithHmacSHA512AndAES_256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeCipher.PBEWithHmacSHA512AndAES_256(fipsContext, deviceTypes);
                    }}));

        // No aliases. The RC2_128 and RC2_40 entries below carry the numeric forms for the sized
        // RC2 variants.
        registry.add(new ServiceEntry(CIPHER, "PKCS12PBXIaaaIMZ1RvuNG1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeRc2Cipher(fipsContext, deviceTypes);
                    }}));

        // PBEWithSHAAnd2KeyTripleDES is this entry's non-numeric alias.
        registry.add(new ServiceEntry(CIPHER, "PKCS12PBEWithSHA1And2keyDESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeDesede2KeyCipher(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.12.1.4", "1.2.840.113549.1.12.1.4",
                "PBEWithSHAAnd2KeyTripleDES"}));

        // The aliases overlap those of the PKCS12PBEWithSHA1AndDESede parameters entry, which
        // under AlgorithmParameters leads to the shared PBE factory.
        registry.add(new ServiceEntry(CIPHER, "PKCS12PBEWithSHA1And3keyDESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeDesede3KeyCipher(fipsContext, deviceTypes);
                    }},
                new String[]{"PKCS12PBEWithSHA1AndDESede", "PBEWithSHA1AndDESede", "PBEWithSHAAnd3KeyTripleDES",
                "OID.1.2.840.113549.1.12.1.3", "1.2.840.113549.1.12.1.3"}));

        // The sized RC2 and RC4 PKCS12 ciphers each carry a single numeric pair as aliases.
        registry.add(new ServiceEntry(CIPHER, "PKCS12PBXIaaaIMZ1RvuNG1_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeRc2Cipher128(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.12.1.5", "1.2.840.113549.1.12.1.5"}));

        registry.add(new ServiceEntry(CIPHER, "PKCS12PBXIaaaIMZ1RvuNG1_40",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeRc2Cipher40(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.12.1.6", "1.2.840.113549.1.12.1.6"}));

        // The RC4 variants are nested classes of Pkcs12PbeRc4Cipher, while the RC2 variants above
        // are top-level classes.
        registry.add(new ServiceEntry(CIPHER, "PKCS12PBEWithSHA1AndRC4_128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeRc4Cipher.PKCS12PBEWithSHA1AndRC4_128(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.12.1.1", "1.2.840.113549.1.12.1.1"}));

        registry.add(new ServiceEntry(CIPHER, "PKCS12PBEWithSHA1AndRC4_40",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12PbeRc4Cipher.PKCS12PBEWithSHA1AndRC4_40(fipsContext, deviceTypes);
                    }},
                new String[]{"OID.1.2.840.113549.1.12.1.2", "1.2.840.113549.1.12.1.2"}));

        // The SHA1 and SHA-1 spellings are separate entries that both build RsaCipher.OaepSha1Cipher, rather than one
        // entry with an alias.
        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA1AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha1Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha1Cipher(fipsContext, deviceTypes);
                    }}));

        // The remaining OAEP ciphers each have exactly one spelling, with no hyphenated duplicate
        // like SHA-1.
        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA224AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha224Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA256AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha256Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA384AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha384Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA512AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha512Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA512-224AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha512224Cipher(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPWithSHA512-256AndMGF1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepSha512256Cipher(fipsContext, deviceTypes);
                    }}));

        // OaepCipher carries no digest in its class name, unlike the OaepSha... classes above.
        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/OAEPPadding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.OaepCipher(fipsContext, deviceTypes);
                    }}));

        // Plain RSA, RSA/NONE/PKCS1Padding and RSA/ECB/PKCS1Padding all build RsaCipher.Pkcs1Cipher with a null
        // CryptoModule.
        registry.add(new ServiceEntry(CIPHER, "RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.Pkcs1Cipher(fipsContext, deviceTypes, null);
                    }}));

        // RSAWithNoPad and RSA/NONE/NoPadding construct the same class with the same arguments.
        registry.add(new ServiceEntry(CIPHER, "RSAWithNoPad",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.NoPaddingCipher(fipsContext, deviceTypes, null);
                    }}));

        // Pkcs1SslCipher takes only two arguments, so no CryptoModule slot is filled.
        registry.add(new ServiceEntry(CIPHER, "RSAWithPKCS1BlockSSLPad",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.Pkcs1SslCipher(fipsContext, deviceTypes);
                    }}));

        // RSA/NONE/NoPadding builds RsaCipher.NoPaddingCipher like RSAWithNoPad, while RSA/ECB/NoPadding below builds a
        // different class, RsaCipher.NoPaddingMappedCipher.
        registry.add(new ServiceEntry(CIPHER, "RSA/NONE/NoPadding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.NoPaddingCipher(fipsContext, deviceTypes, null);
                    }}));

        // The short alias "RSA/ECB" leads to this NoPaddingMappedCipher entry, not to the PKCS1
        // entries.
        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/NoPadding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.NoPaddingMappedCipher(fipsContext, deviceTypes, null);
                    }},
                new String[]{"RSA/ECB"}));

        // The NONE and ECB PKCS1 names are separate entries here. getModuleServices() folds both
        // into the RSA entry as aliases.
        registry.add(new ServiceEntry(CIPHER, "RSA/NONE/PKCS1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.Pkcs1Cipher(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSA/ECB/PKCS1Padding",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.Pkcs1Cipher(fipsContext, deviceTypes, null);
                    }}));

        // Seven digest names times three entries each gives 21 cipher entries from this loop. The
        // enhanced for loop declares a new final hashType on each pass, so every anonymous factory
        // captures its own value.
        for (final String hashType : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SHA512-224", "SHA512-256"}) {
            // The digest name is appended as is. For hashType "SHA512-224" the entry is
            // "RSA-KEM-KWS/AES-KWP/SSKDFwithSHA512-224".
            registry.add(new ServiceEntry(CIPHER, "RSA-KEM-KWS/AES-KWP/SSKDFwith" + hashType,
                    new ServiceFactory() {
                        public Object a(Object param, FipsContext fipsContext,
                                List<DeviceType> deviceTypes, CryptoModule cm) {
                            // The captured string reaches the constructor unchanged, hyphen
                            // included. For example, "SHA256" is passed to KemKwsAesKwpCipher for
                            // the SHA256 entry.
                            return new KemKwsCipher.KemKwsAesKwpCipher(hashType, fipsContext, deviceTypes);
                        }}));

            registry.add(new ServiceEntry(CIPHER, "RSA-KEM-KWS/AES-KW/SSKDFwith" + hashType,
                    new ServiceFactory() {
                        public Object a(Object param, FipsContext fipsContext,
                                List<DeviceType> deviceTypes, CryptoModule cm) {
                            // Same captured hashType, used for the AES-KW variant.
                            return new KemKwsCipher.KemKwsAesKwCipher(hashType, fipsContext, deviceTypes);
                        }}));

            registry.add(new ServiceEntry(CIPHER, "RSA-KEM-KWS/AES-CCM/SSKDFwith" + hashType,
                    new ServiceFactory() {
                        public Object a(Object param, FipsContext fipsContext,
                                List<DeviceType> deviceTypes, CryptoModule cm) {
                            // Same captured hashType, used for the CCM variant, which ends each
                            // iteration's three entries.
                            return new KemKwsCipher.KemKwsCcmCipher(hashType, fipsContext, deviceTypes);
                        }}));
        }

        // ECIESwithXOR has no aliases. Of the ECIES ciphers, only the AES128 entry carries any.
        registry.add(new ServiceEntry(CIPHER, "ECIESwithXOR",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EciesCipher.ECIESwithXOR(fipsContext, deviceTypes);
                    }}));

        // Plain "ECIES" and "ECIESwithAES" are aliases of the 128-bit variant, so a Cipher request
        // for ECIES builds ECIESwithAES128.
        registry.add(new ServiceEntry(CIPHER, "ECIESwithAES128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EciesCipher.ECIESwithAES128(fipsContext, deviceTypes);
                    }},
                new String[]{"ECIESwithAES", "ECIES", "ECIESwithAES-CBC"}));

        registry.add(new ServiceEntry(CIPHER, "ECIESwithAES192",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EciesCipher.ECIESwithAES192(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "ECIESwithAES256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EciesCipher.ECIESwithAES256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "ECIESwithDESede",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EciesCipher.ECIESwithDESede(fipsContext, deviceTypes);
                    }}));

        // Three arguments with a null module. getModuleServices() builds the same HmacMD5 class
        // with cm.
        registry.add(new ServiceEntry(MAC, "HmacMD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacMD5(fipsContext, deviceTypes, null);
                    }}));

        // Same numeric aliases as the module list's HmacSHA1 MAC, which passes cm instead of null.
        registry.add(new ServiceEntry(MAC, "HmacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA1(fipsContext, deviceTypes, null);
                    }},
                new String[]{"1.3.6.1.5.5.8.1.2", "OID.1.3.6.1.5.5.8.1.2"}));

        // From HmacSHA224 on, the SHA-2 HMAC MACs use two-argument constructors, each with one
        // numeric pair as aliases.
        registry.add(new ServiceEntry(MAC, "HmacSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA224(fipsContext, deviceTypes);
                    }},
                new String[]{"1.2.840.113549.2.8", "OID.1.2.840.113549.2.8"}));

        registry.add(new ServiceEntry(MAC, "HmacSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA256(fipsContext, deviceTypes);
                    }},
                new String[]{"1.2.840.113549.2.9", "OID.1.2.840.113549.2.9"}));

        registry.add(new ServiceEntry(MAC, "HmacSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA384(fipsContext, deviceTypes);
                    }},
                new String[]{"1.2.840.113549.2.10", "OID.1.2.840.113549.2.10"}));

        registry.add(new ServiceEntry(MAC, "HmacSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA512(fipsContext, deviceTypes);
                    }},
                new String[]{"1.2.840.113549.2.11", "OID.1.2.840.113549.2.11"}));

        registry.add(new ServiceEntry(MAC, "HmacSHA512-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA512_224(fipsContext, deviceTypes);
                    }},
                new String[]{"1.2.840.113549.2.12", "OID.1.2.840.113549.2.12"}));

        registry.add(new ServiceEntry(MAC, "HmacSHA512-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA512_256(fipsContext, deviceTypes);
                    }},
                new String[]{"1.2.840.113549.2.13", "OID.1.2.840.113549.2.13"}));

        // The SHA3 HMAC MACs have no aliases, unlike the SHA-2 MACs above.
        registry.add(new ServiceEntry(MAC, "HmacSHA3-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA3_224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacSHA3-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA3_256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacSHA3-384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA3_384(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacSHA3-512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA3_512(fipsContext, deviceTypes);
                    }}));

        // HmacRIPEMD160 has a two-argument constructor and no aliases.
        registry.add(new ServiceEntry(MAC, "HmacRIPEMD160",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacRIPEMD160(fipsContext, deviceTypes);
                    }}));

        // These PKCS#12 PBE MACs build PbeHmacMac classes, while the plain Hmac entries above build HmacMac
        // classes.
        registry.add(new ServiceEntry(MAC, "HmacPKCS12PBESHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeHmacMac.HmacPKCS12PBESHA1(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacPKCS12PBESHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeHmacMac.HmacPKCS12PBESHA224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacPKCS12PBESHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeHmacMac.HmacPKCS12PBESHA256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacPKCS12PBESHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeHmacMac.HmacPKCS12PBESHA384(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "HmacPKCS12PBESHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeHmacMac.HmacPKCS12PBESHA512(fipsContext, deviceTypes);
                    }}));

        // The primary name here is the alias of the PBM SecretKeyFactory, and the two are
        // separated by type.
        registry.add(new ServiceEntry(MAC, "PBMHmacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PbeHmacMac.PBMHmacSHA1(fipsContext, deviceTypes);
                    }}));

        // CmacMac and Poly1305Mac take a null third argument and are not in the module list.
        registry.add(new ServiceEntry(MAC, "Cmac",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new CmacMac(fipsContext, deviceTypes, null);
                    }}));

        registry.add(new ServiceEntry(MAC, "Poly1305",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Poly1305Mac(fipsContext, deviceTypes, null);
                    }}));

        // The two SslMac variants take two arguments and have no aliases.
        registry.add(new ServiceEntry(MAC, "SslMacMD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SslMac.SslMacMD5(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(MAC, "SslMacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SslMac.SslMacSHA1(fipsContext, deviceTypes);
                    }}));

        // Null is passed as the CryptoModule. The module list registers NONEwithRSA with cm.
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSA(fipsContext, deviceTypes, null);
                    }}));

        // MD2withRSA uses two arguments and has no module-list counterpart, though the MD2 digest
        // does have one.
        registry.add(new ServiceEntry(SIGNATURE, "MD2withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.MD2withRSA(fipsContext, deviceTypes);
                    }},
                new String[]{"MD2/RSA", "1.2.840.113549.1.1.2", "OID.1.2.840.113549.1.1.2"}));

        // MD5withRSA passes null here and cm in getModuleServices(), with the same aliases in
        // both.
        registry.add(new ServiceEntry(SIGNATURE, "MD5withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.MD5withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"MD5/RSA", "1.2.840.113549.1.1.4", "OID.1.2.840.113549.1.1.4"}));

        // SHA/RSA, SHA-1/RSA and SHA1/RSA are all aliases of this one entry.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA1withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA/RSA", "SHA-1/RSA", "SHA1/RSA", "1.2.840.113549.1.1.5",
                "OID.1.2.840.113549.1.1.5"}));

        // The seven X931 signatures with a digest have no aliases and take two arguments.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA1withX931RSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA224withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA224withX931RSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA256withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA256withX931RSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA384withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA384withX931RSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512withX931RSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-224withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512_224withX931RSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-256withX931RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512_256withX931RSA(fipsContext, deviceTypes);
                    }}));

        // The NONEwithX931RSAwith... names cover SHA1 through SHA512 but not the SHA512-224 and
        // SHA512-256 digests.
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithX931RSAwithSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithX931RSAwithSHA1(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithX931RSAwithSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithX931RSAwithSHA224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithX931RSAwithSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithX931RSAwithSHA256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithX931RSAwithSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithX931RSAwithSHA384(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithX931RSAwithSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithX931RSAwithSHA512(fipsContext, deviceTypes);
                    }}));

        // The combined MD5-and-SHA1 name builds SslRsaSignature, a class from this package rather
        // than from RsaSignatures.
        registry.add(new ServiceEntry(SIGNATURE, "MD5andSHA1withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SslRsaSignature(fipsContext, deviceTypes);
                    }}));

        // Each ...withRSAandMGF1 signature lists its ...withRSAPSS spelling as the single alias.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA1withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA1withRSAPSS"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA224withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA224withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA224withRSAPSS"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA256withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA256withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA256withRSAPSS"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA384withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA384withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA384withRSAPSS"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA512withRSAPSS"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-224withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512_224withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA512-224withRSAPSS"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-256withRSAandMGF1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512_256withRSAandMGF1(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA512-256withRSAPSS"}));

        // The NONEwithRSAPSS signatures have no aliases. A hyphen in the name becomes an
        // underscore in the class.
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA1(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA256(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA384(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA512(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA512-224",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA512_224(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAPSSwithSHA512-256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAPSSwithSHA512_256(fipsContext, deviceTypes);
                    }}));

        // SHA224withRSA takes two arguments, while the SHA256, SHA384, SHA512 and SHA512-x
        // variants below take a null third argument.
        registry.add(new ServiceEntry(SIGNATURE, "SHA224withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA224withRSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-224/RSA", "SHA224/RSA", "1.2.840.113549.1.1.14",
                "OID.1.2.840.113549.1.1.14"}));

        // The module list registers this name with the same aliases but passes cm.
        registry.add(new ServiceEntry(SIGNATURE, "SHA256withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA256withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-256/RSA", "SHA256/RSA", "1.2.840.113549.1.1.11",
                "OID.1.2.840.113549.1.1.11"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA384withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA384withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-384/RSA", "SHA384/RSA", "1.2.840.113549.1.1.12",
                "OID.1.2.840.113549.1.1.12"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-512/RSA", "SHA512/RSA", "1.2.840.113549.1.1.13",
                "OID.1.2.840.113549.1.1.13"}));

        // Hyphenated digests get both "SHA-512-224/RSA" and "SHA512-224/RSA" as aliases, plus a
        // numeric pair.
        registry.add(new ServiceEntry(SIGNATURE, "SHA512-224withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512_224withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-512-224/RSA", "SHA512-224/RSA", "1.2.840.113549.1.1.15",
                "OID.1.2.840.113549.1.1.15"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-256withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512_256withRSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA-512-256/RSA", "SHA512-256/RSA", "1.2.840.113549.1.1.16",
                "OID.1.2.840.113549.1.1.16"}));

        // NONEwithDSA passes null here and cm in getModuleServices().
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.NONEwithDSA(fipsContext, deviceTypes, null);
                    }}));

        // The bare alias "DSA" makes this SHA1 variant the answer to a Signature request for DSA.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA1withDSA(fipsContext, deviceTypes, null);
                    }},
                new String[]{"SHA/DSA", "SHA1/DSA", "DSA", "1.2.840.10040.4.3", "OID.1.2.840.10040.4.3",
                "1.3.14.3.2.27", "OID.1.3.14.3.2.27"}));

        // The DSA signatures from SHA224 on take two arguments and no CryptoModule.
        registry.add(new ServiceEntry(SIGNATURE, "SHA224withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA224withDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA224/DSA", "SHA224/DSA", "2.16.840.1.101.3.4.3.1",
                "OID.2.16.840.1.101.3.4.3.1"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA256withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA256withDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA256/DSA", "SHA256/DSA", "2.16.840.1.101.3.4.3.2",
                "OID.2.16.840.1.101.3.4.3.2"}));

        // SHA384withDSA and the wider DSA signatures have only slash-form aliases, with no numeric
        // forms.
        registry.add(new ServiceEntry(SIGNATURE, "SHA384withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA384withDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA384/DSA", "SHA384/DSA"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA512withDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA512/DSA", "SHA512/DSA"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-224withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA512_224withDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA512-224/DSA", "SHA512-224/DSA"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-256withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA512_256withDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA512-256/DSA", "SHA512-256/DSA"}));

        // NONEwithECDSA and RawWithECDSA are separate entries with separate classes and no
        // aliases.
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.NONEwithECDSA(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "RawWithECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.RawWithECDSA(fipsContext, deviceTypes);
                    }}));

        // "ECDSA" is an alias here, so a Signature request for ECDSA gives this SHA1 variant. It
        // is built with two arguments here and three, with cm, in the module list.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA1withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"ECDSA", "SHA-1/ECDSA",
                "SHA/ECDSA", "SHA1/ECDSA", "ecdsa-with-SHA1", "1.2.840.10045.4.1",
                "OID.1.2.840.10045.4.1"}));

        // The ECDSA signatures take two arguments in this list. getModuleServices() constructs
        // SHA1 through SHA512 with cm.
        registry.add(new ServiceEntry(SIGNATURE, "SHA224withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA224withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-224/ECDSA", "SHA224/ECDSA", "1.2.840.10045.4.3.1",
                "OID.1.2.840.10045.4.3.1"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA256withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA256withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-256/ECDSA", "SHA256/ECDSA", "1.2.840.10045.4.3.2",
                "OID.1.2.840.10045.4.3.2"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA384withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA384withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-384/ECDSA", "SHA384/ECDSA", "1.2.840.10045.4.3.3",
                "OID.1.2.840.10045.4.3.3"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA512withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-512/ECDSA", "SHA512/ECDSA", "1.2.840.10045.4.3.4",
                "OID.1.2.840.10045.4.3.4"}));

        // The SHA512-224 and SHA512-256 ECDSA signatures have only slash-form aliases and no
        // module-list entry.
        registry.add(new ServiceEntry(SIGNATURE, "SHA512-224withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA512_224withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-512-224/ECDSA", "SHA512-224/ECDSA"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512-256withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA512_256withECDSA(fipsContext, deviceTypes);
                    }},
                new String[]{"SHA-512-256/ECDSA", "SHA512-256/ECDSA"}));

        // Reads the default generator from RANDOM_FACTORIES by the default random name; if that name is not a key
        // in RANDOM_FACTORIES, this is null and a null factory is registered.
        ServiceFactory defaultSr = RANDOM_FACTORIES.get(SystemSettings.getDefaultRandomName());
        // The entry name embeds the chosen algorithm, so if the default random is "CTRDRBG" the name is
        // "DefaultRandom: CTRDRBG"; callers reach it by the "DefaultRandom" alias.
        registry.add(new ServiceEntry(SECURE_RANDOM,
                "DefaultRandom: " + SystemSettings.getDefaultRandomName(), defaultSr,
                new String[]{"DefaultRandom"}));

        // All the legacy PRNG names from here to OBFPRNG build the same SecureRandomServices.FIPS186Random as FIPS186Random in
        // RANDOM_FACTORIES.
        registry.add(new ServiceEntry(SECURE_RANDOM, "FIPS186PRNG",
                new ServiceFactory() {
                    // Like every legacy name down to OBFPRNG, this uses the two-argument
                    // FIPS186Random constructor.
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        // The XChangeNotice names only register more names for the same construction. The name
        // itself is not passed to the constructor.
        registry.add(new ServiceEntry(SECURE_RANDOM, "FIPS186PRNGXChangeNotice",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "FIPS186PRNGXChangeNoticeGeneral",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "FIPS186_PRNG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        // Builds FIPS186Random like the other legacy names. Nothing in the entry name reaches the
        // constructor.
        registry.add(new ServiceEntry(SECURE_RANDOM, "MD5PRNG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "SHA1PRNG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "OBFPRNG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.FIPS186Random(fipsContext, deviceTypes);
                    }}));

        // These SecureRandom entries repeat the constructors held in RANDOM_FACTORIES, with the same shared
        // classes for the unsuffixed and sized names; changing one table without the other makes
        // DefaultRandom and a direct name lookup build different classes.
        registry.add(new ServiceEntry(SECURE_RANDOM, "HMACDRBG",
                new ServiceFactory() {
                    // HMACDRBG builds the 256 class here, matching RANDOM_FACTORIES, so a direct
                    // lookup and DefaultRandom agree for that name.
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HMACDRBG256(fipsContext, null, deviceTypes);
                    }}));

        // The sized HMACDRBG entries each construct their own class with the same null middle
        // argument as the map.
        registry.add(new ServiceEntry(SECURE_RANDOM, "HMACDRBG128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HMACDRBG128(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "HMACDRBG192",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HMACDRBG192(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "HMACDRBG256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HMACDRBG256(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "HASHDRBG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // HASHDRBG builds the 128 class, the same choice RANDOM_FACTORIES makes
                        // for that key.
                        return new SecureRandomServices.HASHDRBG128(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "HASHDRBG128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HASHDRBG128(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "HASHDRBG192",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HASHDRBG192(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "HASHDRBG256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.HASHDRBG256(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "CTRDRBG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // CTRDRBG builds the 128 class here as well, matching the map.
                        return new SecureRandomServices.CTRDRBG128(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "CTRDRBG128",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.CTRDRBG128(fipsContext, null, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SECURE_RANDOM, "CTRDRBG192",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.CTRDRBG192(fipsContext, null, deviceTypes);
                    }}));

        // The last DRBG entry. CTRDRBG256 is reached only by this name, both here and in the map.
        registry.add(new ServiceEntry(SECURE_RANDOM, "CTRDRBG256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.CTRDRBG256(fipsContext, null, deviceTypes);
                    }}));

        // in FIPS mode the default random also serves as seeder;
        // otherwise the platform SecureRandom is used, falling back to SecureRandomServices.EntropySeeder
        ServiceFactory srSeed = defaultSr;
        // Outside FIPS mode the seeder is built independently of the default random generator.
        if (!SystemSettings.isFipsMode()) {
            // This runs each time the factory's a is called, not once while the registry is built,
            // so the platform class is looked up on every call.
            srSeed = new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Loaded by name so the class has no compile-time link to the platform
                        // class; any Exception while loading or instantiating, including an absent
                        // class or a denied constructor, falls back to SecureRandomServices.EntropySeeder.
                        try {
                            // Class.newInstance calls the public no-argument constructor. The two
                            // paths return objects of different classes, and both are returned as
                            // Object.
                            return Class.forName("sun.security.provider.SecureRandom").newInstance();
                        } catch (Exception e) {
                            return new SecureRandomServices.EntropySeeder();
                        }
                    }};
        }
        // In FIPS mode this is the same factory object as the DefaultRandom entry's, null
        // included. For example, with a default name of HASHDRBG, SeederPRNG builds HASHDRBG128.
        registry.add(new ServiceEntry(SECURE_RANDOM, "SeederPRNG", srSeed));


        // The PKCS11 generators, cipher and signatures use nested classes with two-argument
        // constructors, and none has an alias.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "DSAWithPKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DSAKeyPairGenerator.PKCS11DSAKeyPairGenerator(fipsContext, deviceTypes);
                    }}));

        // "RSAWithPKCS11" is also the name of the Cipher entry just below, and the type separates
        // the two.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "RSAWithPKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaKeyPairGenerator.Pkcs11RsaKeyPairGenerator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CIPHER, "RSAWithPKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.Pkcs11Pkcs1Cipher(fipsContext, deviceTypes);
                    }}));

        // SHA1withRSAandPKCS11 and NONEwithRSAandPKCS11 are the RSA PKCS11 signatures. The DSA
        // counterpart follows.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withRSAandPKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA1withRSAandPKCS11(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSAandPKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSAandPKCS11(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA1withDSAandPKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA1withDSAandPKCS11(fipsContext, deviceTypes);
                    }}));

        //KeyStore

        registry.add(new ServiceEntry(KEY_STORE, "PKCS12",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12KeyStore(fipsContext, deviceTypes);
                    }},
                new String[]{"P12"}));

        // PKCS12Compat and CaseExactPKCS12 have no aliases and are also registered in
        // getStoreServices().
        registry.add(new ServiceEntry(KEY_STORE, "PKCS12Compat",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12CompatKeyStore(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(KEY_STORE, "CaseExactPKCS12",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new CaseExactPkcs12KeyStore(fipsContext, deviceTypes);
                    }}));

        // PKCS15, alias P15, is absent from getStoreServices().
        registry.add(new ServiceEntry(KEY_STORE, "PKCS15",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs15KeyStore(fipsContext, deviceTypes);
                    }},
                new String[]{"P15"}));

        //X.509 certs and certStore

        registry.add(new ServiceEntry(CERTIFICATE_FACTORY, "X.509",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new X509CertFactory(fipsContext, deviceTypes);
                    }},
                new String[]{"X509", "X.509"}));

        // The param argument must be a CertStoreParameters. Any other non-null type makes the cast
        // throw ClassCastException, while a null param passes the cast and reaches the
        // constructor.
        registry.add(new ServiceEntry(CERT_STORE, "Collection",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm)
                            throws InvalidAlgorithmParameterException {
                        // Only fipsContext is passed on. The device list is not used for this
                        // store.
                        return new CollectionCertStore((CertStoreParameters) param, fipsContext);
                    }}));

        // LDAP casts param the same way as Collection but also passes deviceTypes.
        registry.add(new ServiceEntry(CERT_STORE, "LDAP",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm)
                            throws InvalidAlgorithmParameterException {
                        return new LdapCertStore((CertStoreParameters) param, fipsContext, deviceTypes);
                    }}));

        //pathValidators and pathBuilders
        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "PKIX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PkixCertPathValidator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "PKIX-SuiteB",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBCertPathValidator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "PKIX-SuiteBTLS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBTlsCertPathValidator(fipsContext, deviceTypes);
                    }}));

        // X509V1 is the one alias. The path builder of the same name carries it too.
        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "X.509V1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new X509V1PathValidator(fipsContext, deviceTypes);
                    }},
                new String[]{"X509V1"}));

        // The four path builders mirror the four validators in names and aliases.
        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "PKIX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PkixCertPathBuilder(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "PKIX-SuiteB",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBCertPathBuilder(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "PKIX-SuiteBTLS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBTlsCertPathBuilder(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "X.509V1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new X509V1PathBuilder(fipsContext, deviceTypes);
                    }},
                new String[]{"X509V1"}));

        // The list goes straight to the SERVICES initializer.
        return registry;

    }


    /*
     * getServices returns the full service registry that implements the security services in this provider.
     */
    public static List<ServiceEntry> getServices() {

        // Returns the same list object on every call. SERVICES was built at class initialization,
        // so getDefaultRandomName() and isFipsMode() were read then, while getModuleServices()
        // reads the default name again on each call.
        return SERVICES;
    }

    /*
     * getStoreServices returns a registry of the key store, certificate, cert store and cert path services.
     */
    public static List<ServiceEntry> getStoreServices() {

        // Builds a new list on each call, so callers may change it without touching SERVICES or each
        // other. It repeats the key store, certificate and path entries of buildServices() minus PKCS15, and
        // X.509 lists only "X509" as an alias.
        List<ServiceEntry> registry = new ArrayList<ServiceEntry>();

        // The key store entries repeat those of buildServices() with fresh anonymous factories and
        // the same P12 alias.
        registry.add(new ServiceEntry(KEY_STORE, "PKCS12",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12KeyStore(fipsContext, deviceTypes);
                    }},
                new String[]{"P12"}));

        registry.add(new ServiceEntry(KEY_STORE, "PKCS12Compat",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs12CompatKeyStore(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(KEY_STORE, "CaseExactPKCS12",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new CaseExactPkcs12KeyStore(fipsContext, deviceTypes);
                    }}));

        // The cert factory class and constructor call are the same as in buildServices().
        registry.add(new ServiceEntry(CERTIFICATE_FACTORY, "X.509",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new X509CertFactory(fipsContext, deviceTypes);
                    }},
                new String[]{"X509"}));

        // The same param cast as the Collection entry in buildServices(), with the same
        // ClassCastException on a non-CertStoreParameters argument.
        registry.add(new ServiceEntry(CERT_STORE, "Collection",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm)
                            throws InvalidAlgorithmParameterException {
                        return new CollectionCertStore((CertStoreParameters) param, fipsContext);
                    }}));

        // LDAP again casts param and passes the device list.
        registry.add(new ServiceEntry(CERT_STORE, "LDAP",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm)
                            throws InvalidAlgorithmParameterException {
                        return new LdapCertStore((CertStoreParameters) param, fipsContext, deviceTypes);
                    }}));

        //pathValidators
        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "PKIX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PkixCertPathValidator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "PKIX-SuiteB",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBCertPathValidator(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "PKIX-SuiteBTLS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBTlsCertPathValidator(fipsContext, deviceTypes);
                    }}));

        // Validator names and the X509V1 alias match buildServices().
        registry.add(new ServiceEntry(CERT_PATH_VALIDATOR, "X.509V1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new X509V1PathValidator(fipsContext, deviceTypes);
                    }},
                new String[]{"X509V1"}));

        //pathBuilders
        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "PKIX",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new PkixCertPathBuilder(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "PKIX-SuiteB",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBCertPathBuilder(fipsContext, deviceTypes);
                    }}));

        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "PKIX-SuiteBTLS",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SuiteBTlsCertPathBuilder(fipsContext, deviceTypes);
                    }}));

        // Builder names and the X509V1 alias match buildServices().
        registry.add(new ServiceEntry(CERT_PATH_BUILDER, "X.509V1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new X509V1PathBuilder(fipsContext, deviceTypes);
                    }},
                new String[]{"X509V1"}));

        return registry;
    }

    /*
     * getModuleServices returns a registry of services created with the given CryptoModule, including the PKCS11 stores.
     */
    public static List<ServiceEntry> getModuleServices() {

        // Every factory here passes the cm argument through to its constructor, unlike the same
        // names in buildServices(). Builds a new list on each call.
        List<ServiceEntry> registry = new ArrayList<ServiceEntry>();

        // Digests here are MD2, MD5, SHA1, SHA256, SHA384 and SHA512 only, each with the same
        // aliases as in buildServices().
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "MD2",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // cm is forwarded, so a digest from this list is tied to whatever module
                        // the caller passes when invoking the factory.
                        return new MessageDigestServices.MD2(fipsContext, deviceTypes, cm);
                    }},
                new String[] {"1.2.840.113549.2.2", "OID.1.2.840.113549.2.2"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "MD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.MD5(fipsContext, deviceTypes, cm);
                    }},
                new String[] {"1.2.840.113549.2.5", "OID.1.2.840.113549.2.5"}));

        // The SHA1 aliases, including bare "SHA", are the same as in buildServices().
        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA1(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-1", "SHA", "1.3.14.3.2.26", "OID.1.3.14.3.2.26"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA256",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA256(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-256", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA384",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA384(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-384", "2.16.840.1.101.3.4.2.2", "OID.2.16.840.1.101.3.4.2.2"}));

        registry.add(new ServiceEntry(MESSAGE_DIGEST, "SHA512",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new MessageDigestServices.SHA512(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-512", "2.16.840.1.101.3.4.2.3", "OID.2.16.840.1.101.3.4.2.3"}));

        // The module signatures are NONEwithRSA, MD5withRSA, the SHA1 to SHA512 RSA signatures
        // except SHA224, NONEwithDSA, SHA1withDSA and SHA1 to SHA512 ECDSA.
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.NONEwithRSA(fipsContext, deviceTypes, cm);
                    }}));

        // MD5withRSA keeps the same aliases as in buildServices().
        registry.add(new ServiceEntry(SIGNATURE, "MD5withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.MD5withRSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"MD5/RSA", "1.2.840.113549.1.1.4", "OID.1.2.840.113549.1.1.4"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA1withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA1withRSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA/RSA", "SHA-1/RSA", "SHA1/RSA", "1.2.840.113549.1.1.5",
                "OID.1.2.840.113549.1.1.5"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA256withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA256withRSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-256/RSA", "SHA256/RSA", "1.2.840.113549.1.1.11",
                "OID.1.2.840.113549.1.1.11"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA384withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA384withRSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-384/RSA", "SHA384/RSA", "1.2.840.113549.1.1.12",
                "OID.1.2.840.113549.1.1.12"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withRSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaSignatures.SHA512withRSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-512/RSA", "SHA512/RSA", "1.2.840.113549.1.1.13",
                "OID.1.2.840.113549.1.1.13"}));

        // NONEwithDSA receives cm here, and null in buildServices().
        registry.add(new ServiceEntry(SIGNATURE, "NONEwithDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.NONEwithDSA(fipsContext, deviceTypes, cm);
                    }}));

        // The bare "DSA" alias is repeated here, so DSA maps to SHA1withDSA in this list too.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaSignatures.SHA1withDSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA/DSA", "SHA1/DSA", "DSA", "1.2.840.10040.4.3", "OID.1.2.840.10040.4.3",
                "1.3.14.3.2.27", "OID.1.3.14.3.2.27"}));

        // ECDSA signatures are constructed with three arguments here, cm last, while
        // buildServices() uses two.
        registry.add(new ServiceEntry(SIGNATURE, "SHA1withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA1withECDSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"ECDSA", "SHA-1/ECDSA",
                "SHA/ECDSA", "SHA1/ECDSA", "ecdsa-with-SHA1", "1.2.840.10045.4.1",
                "OID.1.2.840.10045.4.1"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA224withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA224withECDSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-224/ECDSA", "SHA224/ECDSA", "1.2.840.10045.4.3.1",
                "OID.1.2.840.10045.4.3.1"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA256withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA256withECDSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-256/ECDSA", "SHA256/ECDSA", "1.2.840.10045.4.3.2",
                "OID.1.2.840.10045.4.3.2"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA384withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA384withECDSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-384/ECDSA", "SHA384/ECDSA", "1.2.840.10045.4.3.3",
                "OID.1.2.840.10045.4.3.3"}));

        registry.add(new ServiceEntry(SIGNATURE, "SHA512withECDSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcdsaSignatures.SHA512withECDSA(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"SHA-512/ECDSA", "SHA512/ECDSA", "1.2.840.10045.4.3.4",
                "OID.1.2.840.10045.4.3.4"}));

        // Same construction as in buildServices(), since that list already forwards cm for RSA.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaKeyPairGenerator(fipsContext, deviceTypes, cm);
                    }}));

        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "DSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DSAKeyPairGenerator(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));

        // The EC generator takes cm here, while buildServices() uses the two-argument constructor.
        registry.add(new ServiceEntry(KEY_PAIR_GENERATOR, "EC",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new ECKeyPairGenerator(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1",
                "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2"}));

        // This RSA KeyFactory has no SHA1withRSAPSS alias, unlike the one in buildServices().
        registry.add(new ServiceEntry(KEY_FACTORY, "RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Forwards cm to the same RSAKeyFactory class that buildServices()
                        // constructs with null.
                        return new RSAKeyFactory(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"1.2.840.113549.1.1.1", "OID.1.2.840.113549.1.1.1"}));

        // DSA KeyFactory with cm and the same four numeric aliases as in buildServices().
        registry.add(new ServiceEntry(KEY_FACTORY, "DSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new DsaKeyFactory(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"1.2.840.10040.4.1", "OID.1.2.840.10040.4.1", "1.3.14.3.2.12", "OID.1.3.14.3.2.12"}));

        // The alias array is the same as the EC KeyFactory's in buildServices() and must be kept
        // in step with it.
        registry.add(new ServiceEntry(KEY_FACTORY, "EC",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new EcKeyFactory(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"ECDSA", "ECDH", "ECDHC", "ECIES", "1.2.840.10045.2.1", "OID.1.2.840.10045.2.1",
                "OID.1.2.840.10045.2.2", "1.2.840.10045.2.2",
                "P192", "p-192", "ECsecp192r1", "1.2.840.10045.3.1.1", "OID.1.2.840.10045.3.1.1",
                "P256", "p-256", "ECsecp256r1", "1.2.840.10045.3.1.7", "OID.1.2.840.10045.3.1.7",
                "P224", "p-224", "ECsecp224r1", "1.3.132.0.33", "OID.1.3.132.0.33",
                "P384", "p-384", "ECsecp384r1", "1.3.132.0.34", "OID.1.3.132.0.34",
                "P521", "p-521", "ECsecp521r1", "1.3.132.0.35", "OID.1.3.132.0.35",
                "K163", "k-163", "ECsect163k1", "1.3.132.0.1", "OID.1.3.132.0.1",
                "B163", "b-163", "ECsect163r2", "1.3.132.0.15", "OID.1.3.132.0.15",
                "K233", "k-233", "ECsect233k1", "1.3.132.0.26", "OID.1.3.132.0.26",
                "B233", "b-233", "ECsect233r1", "1.3.132.0.27", "OID.1.3.132.0.27",
                "K283", "k-283", "ECsect283k1", "1.3.132.0.16", "OID.1.3.132.0.16",
                "B283", "b-283", "ECsect283r1", "1.3.132.0.17", "OID.1.3.132.0.17",
                "K409", "k-409", "ECsect409k1", "1.3.132.0.36", "OID.1.3.132.0.36",
                "B409", "b-409", "ECsect409r1", "1.3.132.0.37", "OID.1.3.132.0.37",
                "K571", "k-571", "ECsect571r1", "1.3.132.0.38", "OID.1.3.132.0.38",
                "B571", "b-571", "ECsect571r1", "1.3.132.0.39", "OID.1.3.132.0.39"}));

        // The Rijndael alias is kept, and cm replaces null.
        registry.add(new ServiceEntry(KEY_GENERATOR, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.AesKeyGenerator(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"Rijndael"}));

        // Same generator class and alias as in buildServices(), now with cm.
        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacMD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha128ModuleKeyGenerator(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"HMacWithMD5"}));

        // The "Hmac" alias is kept here, as in buildServices().
        registry.add(new ServiceEntry(KEY_GENERATOR, "HmacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecretKeyGeneratorBase.HmacSha160ModuleKeyGenerator(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"HMacWithSHA1", "Hmac"}));

        // AES secret keys are built with cm. AES is the only non-HMAC SecretKeyFactory in this
        // list.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AesKeySpi(fipsContext, deviceTypes, cm);
                    }}));

        // Only the generic Hmac name is registered here. The per-digest HmacSHA... secret key
        // factory names have no entry in this list.
        registry.add(new ServiceEntry(SECRET_KEY_FACTORY, "Hmac",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacKeySpi(fipsContext, deviceTypes, cm);
                    }}));

        // Here the NoPadding names are aliases of one RSAWithNoPad entry, so ECB and NONE both
        // build RsaCipher.NoPaddingCipher, unlike buildServices(), where RSA/ECB/NoPadding builds RsaCipher.NoPaddingMappedCipher.
        registry.add(new ServiceEntry(CIPHER, "RSAWithNoPad",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        // Both aliases lead here, so RSA/ECB/NoPadding constructs NoPaddingCipher
                        // with cm in this list.
                        return new RsaCipher.NoPaddingCipher(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"RSA/NONE/NoPadding", "RSA/ECB/NoPadding"}));

        // The NONE and ECB PKCS1 names are aliases of this one entry, all building Pkcs1Cipher
        // with cm.
        registry.add(new ServiceEntry(CIPHER, "RSA",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new RsaCipher.Pkcs1Cipher(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"RSA/NONE/PKCS1Padding", "RSA/ECB/PKCS1Padding"}));

        // Passes the default device list in place of the deviceTypes argument, so the list a caller gives
        // has no effect on this AES cipher.
        registry.add(new ServiceEntry(CIPHER, "AES",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new AbstractBlockCipher.AesCipher(fipsContext, CipherType.DEFAULT, cm);
                    }}));

        // HmacMD5 and HmacSHA1 are the only MACs in this list, both constructed with cm.
        registry.add(new ServiceEntry(MAC, "HmacMD5",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacMD5(fipsContext, deviceTypes, cm);
                    }}));

        // Same numeric alias pair as the HmacSHA1 MAC in buildServices().
        registry.add(new ServiceEntry(MAC, "HmacSHA1",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new HmacMac.HmacSHA1(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"1.3.6.1.5.5.8.1.2", "OID.1.3.6.1.5.5.8.1.2"}));

        // Same lookup as in buildServices(): a default random name missing from RANDOM_FACTORIES gives a null factory.
        registry.add(new ServiceEntry(SECURE_RANDOM,
                "DefaultRandom: " + SystemSettings.getDefaultRandomName(),
                RANDOM_FACTORIES.get(SystemSettings.getDefaultRandomName()),
                new String[]{"DefaultRandom"}));

        // SecureRandomServices.RNG takes fipsContext and cm but no deviceTypes.
        registry.add(new ServiceEntry(SECURE_RANDOM, "RNG",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new SecureRandomServices.RNG(fipsContext, cm);
                    }}));

        // The alias P11 is shared with the PKCS11 cert store and hardware store, each under its
        // own type.
        registry.add(new ServiceEntry(KEY_STORE, "PKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs11KeyStore(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"P11"}));

        // This factory declares InvalidAlgorithmParameterException, like the other cert store
        // factories.
        registry.add(new ServiceEntry(CERT_STORE, "PKCS11",
                new ServiceFactory() {
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm)
                            throws InvalidAlgorithmParameterException {
                        // Null goes in the first position where Collection and LDAP pass the cast
                        // param, so whatever param a caller supplies is not used here.
                        return new Pkcs11CertStore(null, fipsContext, deviceTypes, cm);
                    }},
                new String[]{"P11"}));

        // The only entry under the HardwareStore type; all three PKCS11 entries share the alias
        // P11 and are told apart by service type.
        registry.add(new ServiceEntry(HARDWARE_STORE, "PKCS11",
                new ServiceFactory() {
                    // Pkcs11HardwareStore receives fipsContext, deviceTypes and cm, the same
                    // arguments as the PKCS11 key store.
                    public Object a(Object param, FipsContext fipsContext,
                            List<DeviceType> deviceTypes, CryptoModule cm) {
                        return new Pkcs11HardwareStore(fipsContext, deviceTypes, cm);
                    }},
                new String[]{"P11"}));

        // A new list is returned on each call, so callers do not share it with one another or with
        // SERVICES.
        return registry;
    }

}
